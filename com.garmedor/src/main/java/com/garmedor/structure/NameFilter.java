/*
 * Filters files and resources by name on top of the FolderFilter checks. The name test uses either
 * a Java regular expression or shell wildcards, which shell2regex turns into a regex.
 * setExpression compiles the pattern and stores the expression and flag. The JSON constructor and
 * the argument constructors pass through it, while the copy constructor copies the compiled
 * pattern. The matches methods run the superclass test first and then require the whole name to
 * match, with a null pattern letting every name pass.
 */
package com.garmedor.structure;

import com.garmedor.resources.IFile;
import com.garmedor.resources.IResource;
import com.norvabex.StringHelper;
import com.norvabex.io.json.JsonObject;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content-filter using the name of files or folders. Use regular expressions or shell-style wildcards to define your
 * search pattern.
 * <p>
 * Multiple shell expressions separated by the file-path separator are grouped using the or operator:
 * <code>*.java&lt;File.pathSeparator&gt;*.h</code> is matched against both <code>java</code> and <code>h</code>
 * files. The whole name has to match the expression.
 * @see FolderFilter
 */

public class NameFilter extends FolderFilter {

	/**
	 * Default shell-style wildcard strings for file names to exclude; the next two arrays hold
	 * folder names to exclude and file patterns to include.
	 */
	public static final String[] EXCLUDE_FILES = {"*.cab", "*.dll", "*.exe", "*.idb", "*.map", "*.ncb", "*.o", "*.obj", "*.pch"};

	public static final String[] EXCLUDE_FOLDERS = {"CVS", ".git", ".hg", ".settings", ".svn"};

	public static final String[] INCLUDE_FILES = {"*.c", "*.cpp", "*.cs", "*.h", "*.java", "*.rc"};

	/**
	 * Wraps text in \Q...\E so that characters such as '.' in a wildcard expression are matched
	 * literally by the regex.
	 */
	private static String quote(final String string) {
		return "\\Q" + string + "\\E";
	}

	/**
	 * Converts simple shell wildcards into their regular expression counterpart. Multiple expressions are separated
	 * using the operating system's file-path separator ({@link File#pathSeparator}), e.g. <code>;</code> or
	 * <code>:</code>, and combined with the regex 'or' operator.
	 * @param shellExp
	 * @return Regular expression
	 */
	public static String shell2regex(final String shellExp) {
		// Splitting on File.pathSeparator lets one expression hold several alternatives, each
		// trimmed and converted recursively; e.g. with ';' as the separator, "*.java;*.h" becomes
		// "(.*\Q.java\E)|(.*\Q.h\E)".
		String[] exs = shellExp.split(File.pathSeparator);
		if (exs.length > 1) {
			final String[] regexes = new String[exs.length];
			for (int i = 0; i < exs.length; i++) {
				regexes[i] = shell2regex(exs[i].trim());
			}
			return '(' + StringHelper.join(regexes, ")|(") + ')';
		}
		// Literal characters collect in quoted until a wildcard arrives, so each run of literals
		// is quoted as one block; e.g. "a?b*" gives "\Qa\E.\Qb\E.*".
		StringBuffer quoted = new StringBuffer();
		StringBuffer regex = new StringBuffer();
		for (final char c : shellExp.toCharArray()) {
			String part = null;
			if (c == '?') {
				part = ".";
			} else if (c == '*') {
				part = ".*";
			}
			if (part == null) {
				quoted.append(c);
			} else {
				if (quoted.length() > 0) {
					regex.append(quote(quoted.toString()));
					quoted = new StringBuffer();
				}
				regex.append(part);
			}
		}
		// Flushes trailing literals; an empty expression yields an empty regex, which matches only
		// empty names.
		if (quoted.length() > 0) {
			regex.append(quote(quoted.toString()));
		}
		return regex.toString();
	}

	/**
	 * Source text as given, in regex or shell form depending on regex; equals compares it and
	 * toJson saves it.
	 */
	protected String expression = "";

	/**
	 * Lazily computed hashCode, reset to 0 by setExpression; volatile so a value stored by one
	 * thread is seen by others.
	 */
	private volatile int hashCache;

	/**
	 * Null means every name matches; this is set when the expression is "*" in shell form or ".*"
	 * in regex form.
	 */
	private Pattern pattern;

	private boolean regex;

	public NameFilter() {
	}

	public NameFilter(final Action action, final Target target, final String expression, final boolean regex, final boolean includeSubDirs) {
		this(action, target, expression, regex, includeSubDirs, null);
	}

	public NameFilter(final Action action, final Target target, final String expression, final boolean regex, final boolean includeSubDirs, final String relative) {
		super(action, target, includeSubDirs, relative);
		setExpression(expression, regex);
	}

	public NameFilter(final JsonObject json) {
		super(json);
		// The flag is read before "ex" because it decides whether the expression is compiled as a
		// regex or converted from wildcards.
		this.regex = json.getBoolean("rex");
		setExpression(json.getString("ex"), this.regex);
	}

	public NameFilter(final NameFilter filter, final boolean includeSubDirs) {
		super(filter, includeSubDirs);
		this.expression = new String(filter.expression);
		this.regex = filter.regex;
		if (filter.pattern != null) {
			// Rebuilt from the source string of the existing pattern, so the copy gets its own
			// Pattern with the same regex.
			this.pattern = Pattern.compile(filter.pattern.pattern());
		}
	}

	public NameFilter clone(final boolean includeSubDirs) {
		return new NameFilter(this, includeSubDirs);
	}

	/**
	 * setExpression calls this, so an override changes how every newly set expression is compiled.
	 */
	protected Pattern compile(final String expression, final boolean regex) {
		return Pattern.compile(regex ? expression : shell2regex(expression));
	}

	@Override
	public boolean equals(final Object obj, final boolean ignoreName) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof NameFilter)) {
			return false;
		}
		NameFilter other = (NameFilter) obj;
		// Equal only when the regex flag, the raw expression text and the superclass state all
		// match; "*.java" in shell form and ".*\.java" as a regex differ even though they accept
		// the same names.
		if (this.regex != other.regex) {
			return false;
		}
		if ((!this.expression.equals(other.expression))) {
			return false;
		}
		if (!super.equals(obj, ignoreName)) {
			return false;
		}
		return true;
	}

	@Override
	public String expression() {
		return this.expression;
	}

	@Override
	public void fromJson(final Object json) {
	}

	@Override
	public int hashCode() {
		int result = this.hashCache;
		// With the cache empty, result starts at 0, so the value is 31 * (regex ? 1 : 0) +
		// super.hashCode(), e.g. 31 + h for a regex filter whose superclass hash is h; a computed
		// 0 cannot be told apart from an empty cache and is recomputed on each call.
		if (result == 0) {
			result = 31 * result + (this.regex ? 1 : 0);
			result = 31 * result + super.hashCode();
			this.hashCache = result;
		}
		return result;
	}

	public boolean isRegexType() {
		return this.regex;
	}

	private boolean matchesEntire(final CharSequence cs) {
		final Matcher matcher = this.pattern.matcher(cs);
		// matches is used so that the whole name has to match the expression.
		return matcher.matches();
	}

	@Override
	public boolean matches(IFile file, boolean isIncluded) {
		// The folder rules run first, so the name is checked only for files they already accept.
		if (!super.matches(file, isIncluded)) {
			return false;
		}
		if (this.pattern == null) {
			return true;
		}
		return matchesEntire(file.getName());
	}

	@Override
	public boolean matches(final IResource resource) {
		if (!super.matches(resource)) {
			return false;
		}
		if (this.pattern == null) {
			return true;
		}
		final CharSequence cs = resource.getName();
		return matchesEntire(cs);
	}

	@Override
	public Element report(final Element parent) {
		final Element elm = super.report(parent);
		final Document doc = parent.getOwnerDocument();
		// Adds the regex flag as a child of the element built by the superclass report.
		createElement(doc, elm, "regex", Boolean.toString(isRegexType()), false);
		return elm;
	}

	public void setExpression(final String expression, final boolean regex) {
		// Only these two exact strings select the match-all shortcut; an equivalent such as "**"
		// is still compiled.
		if ((regex && ".*".equals(expression)) || (!regex && "*".equals(expression))) {
			this.pattern = null;
		} else {
			this.pattern = compile(expression, regex);
		}
		this.expression = StringHelper.getSafeString(expression);
		this.regex = regex;
		// Clearing the cache makes hashCode recompute from the new flag on its next call.
		this.hashCache = 0;
	}

	@Override
	public void toJson(final Object json) {
		super.toJson(json);
		final JsonObject obj = (JsonObject) json;
		// These key names must stay in step with the ones the JSON constructor reads.
		obj.put("rex", isRegexType());
		obj.put("ex", expression());
	}

	@Override
	public Type subType() {
		return Type.NAME;
	}

}
