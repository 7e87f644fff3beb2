/*
 * Filter that matches files and folders by their whole rootless path against an expression, which
 * is either a regular expression or a shell-style pattern converted through RegexUtil, optionally
 * ignoring case. The constructor validates the expression and compiles it once in setExpression. A
 * converted expression of ".*" leaves the pattern null, which means everything matches.
 * matches(IFile) applies the base enabled and target checks before the pattern. equals, hashCode,
 * report and toJson extend the base with the regex flag, the case flag and the expression.
 */
package com.garmedor.structure;

import com.garmedor.Pre;
import com.garmedor.StateBoss;
import com.garmedor.script.Filter;
import com.norvabex.io.IFile;
import com.norvabex.regex.RegexUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class PathFilter extends FolderFilter implements com.garmedor.script.PathFilter {
    
    //---------------------------------------------------------------------------------------------
    // Class constants
    //---------------------------------------------------------------------------------------------
    private static final String ALL_REG_EX = ".*";
    
    /**
     * Default shell-style name patterns, kept as public arrays of plain strings.
     */
    public static final String[] EXCLUDE_FILES = new String[] {
        "*.cab",
        "*.dll",
        "*.exe",
        "*.idb",
        "*.map",
        "*.ncb",
        "*.obj",
        "*.o",
        "*.pch"
    };
    
    public static final String[] EXCLUDE_FOLDERS = new String[] {
        "CVS",
        ".git",
        ".hg",
        ".svn"
    };
    
    public static final String[] EXCLUDE_SYS_FILES_OSX = {
        "*.DS_Store",
    };
    
    public static final String[] INCLUDE_FILES = new String[] {
        "*.cpp",
        "*.cs",
        "*.c",
        "*.h",
        "*.java",
        "*.rc"
    };
    
    private static final Logger LOG   = LoggerFactory.getLogger(PathFilter.class);
    @SuppressWarnings("unused")
    private static final boolean TRACE = false;
    
    //---------------------------------------------------------------------------------------------
    // Object constants
    //---------------------------------------------------------------------------------------------
    private final boolean    caseSensitive;
    /**
     * Holds the expression text as stored by setExpression (the shell form for shell filters), not
     * the converted regex; pattern holds the compiled form.
     */
    private String           expression = "";
    /**
     * Separate hash cache from the base's, because this hash also covers the flags and wraps
     * super.hashCode().
     */
    private volatile int     hashCode;
    private Pattern          pattern;
    private final boolean    regexType;
    
    //---------------------------------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------------------------------
    public PathFilter(Action action,
                      FolderFilter.Target target,
                      String expression,
                      boolean regexType,
                      boolean caseSensitive,
                      boolean enable)
    {
        // Delegates with an empty id.
        this(action, target, expression, regexType, caseSensitive, enable, "");
    }
    
    public PathFilter(Action action,
                      FolderFilter.Target target,
                      String expression,
                      boolean regexType,
                      boolean caseSensitive,
                      boolean enable,
                      String utid)
    {
        // super runs first, so null action or target is reported before any expression check; an
        // empty expression is then rejected.
        super(action, target, enable, utid);
        
        if (expression == null) throw new NullPointerException("expression");
        if (expression.isEmpty()) throw new IllegalArgumentException("'expression' cannot be empty");
        
        // Both flags must be set before setExpression, which reads them to choose the conversion
        // and the Pattern flags.
        this.regexType     = regexType;
        this.caseSensitive = caseSensitive;
        // The upgrade flag comes from StateBoss and only affects shell-style expressions.
        setExpression(expression, StateBoss.is(Pre.V_1993));
    } // PathFilter(action, target, expression, regexType, caseSensitive, enable, utid)
    
    /**
     * Shares the source's compiled Pattern instead of recompiling; java.util.regex.Pattern is
     * immutable, so sharing it between filters is fine.
     */
    public PathFilter(PathFilter filter, boolean enabled) {
        super(filter, enabled);
        
        this.expression    = filter.expression;
        this.regexType     = filter.regexType;
        this.caseSensitive = filter.caseSensitive;
        this.pattern       = filter.pattern;
    } // PathFilter(PathFilter, enabled)
    
    @Override  public PathFilter clone(boolean enabled) { return new PathFilter(this, enabled); }
    
    //---------------------------------------------------------------------------------------------
     
    @Override
    public boolean equals(Filter o, boolean strict) {
        // Compares type, both flags and the expression text, then the base fields; the pattern is
        // not compared since it derives from these. The text comparison is case-sensitive even for
        // a case-insensitive filter, so "*.C" and "*.c" are not equal.
        if (this == o)
            return true;
        if (!(o instanceof PathFilter))
            return false;
        
        PathFilter other = (PathFilter)o;
        if (regexType!=other.regexType || caseSensitive!=other.caseSensitive
                || !expression.equals(other.expression) || !super.equals(o, strict))
            return false;
        
        return true;
    } // equals(Filter, strict)
    
    @Override
    public String getExpression() { return expression; }
    
    @Override
    public int hashCode() {
        // Includes the base hash, so type, action, target and expression feed in as well; enabled
        // stays excluded to match the non-strict equals.
        int code = hashCode;
        if (code == 0) {
            code = 17;
            code = 31 * code + (caseSensitive ? 1 : 0);
            code = 31 * code + (regexType     ? 1 : 0);
            code = 31 * code + expression.hashCode();
            code = 31 * code + super.hashCode();
            hashCode = code;
        }
        return code;
    } // hashCode()
    
    @Override  public boolean isCaseSensitive() { return caseSensitive; }
    
    /**
     * Delegates to Action.toBool, so this throws for an ALIGN filter.
     */
    @Override  public boolean isExclude() { return action().toBool(); }
    
    @Override  public boolean isRegexType() { return regexType; }
    
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean matches(IFile file) {
        if (!super.matches(file))
            return false;
        // A null pattern stands for ".*", so any file passing the base checks matches without its
        // path being read.
        if (pattern == null)
            return true;
        
        // The rootless path is matched as a whole, not just the file name.
        String path = file.rootlessPath();
        return matches(path);
    } // matches(IFile)
    
    //---------------------------------------------------------------------------------------------
    /**
     * @param path the path matched as a whole against the pattern.
     * @return true if matched, false otherwise.
     */
    boolean matches(String path) {
        // Requires a non-null pattern; matches(IFile) guards this, while other callers in the
        // package must check it themselves. Matcher.matches needs the entire string to match,
        // unlike find.
        Matcher matcher = pattern.matcher(path); 
        return matcher.matches();
        
    } // matches(String)
    
    //---------------------------------------------------------------------------------------------
    @Override
    public Element report(Element parent) {
        // Appends the regex-type flag to the filter element built by the base.
        Element rule = super.report(parent);
        createElement(parent.getOwnerDocument(), rule, Tag.REGEX_TYPE, Boolean.toString(isRegexType()), false);
        return rule;
    } // report(parent)
    
    /**
     * Unlike the base, only a disabled path filter asks for a recompare.
     */
    @Override  public boolean requiresRecompare() { return !isEnabled(); }
    
    //---------------------------------------------------------------------------------------------
    private void setExpression(String exp, boolean upgrade) {
        if (exp == null) throw new NullPointerException("exp");
        
        // A regex is stored and compiled as given. A shell pattern is optionally upgraded first,
        // and that upgraded shell text is what gets stored and serialized, while only the
        // converted regex is compiled.
        if (regexType)
            expression = exp;
        else {
            if (upgrade) {
                exp = RegexUtil.upgradeShellex(exp);
            }
            expression = exp;
            exp = RegexUtil.shell2regex(exp, 4);
        }
        // Case-insensitive matching adds UNICODE_CASE, so non-ASCII letters are folded too, not
        // only ASCII.
        int flags = caseSensitive ? 0 : Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE;
        // Checked on the converted regex: a regex-type expression ".*" gives a null pattern, and
        // so does a shell pattern whenever shell2regex converts it to ".*".
        pattern = ALL_REG_EX.equals(exp) ? null : Pattern.compile(exp, flags);
    } // setExpression(String, boolean)
    
    //---------------------------------------------------------------------------------------------
     
    @Override
    public void toJson(JsonWriter jw) throws IOException {
        // Appends the regex flag, the case flag and the raw expression after the base fields,
        // inside the same JSON object.
        super.toJson(jw);
        jw.name("rex").value(isRegexType());
        jw.name("cs").value(isCaseSensitive());
        jw.name("ex").value(getExpression());
    } // toJson(JsonWriter)
    
    @Override
    public String toString() {
        // Shows the compiled pattern next to the stored expression, which helps when checking
        // shell conversion, but leaves out the base fields.
        return "PathFilter"
                + " expression='" + expression + "'"
                + ", pattern=" + pattern
                + ", " + (caseSensitive ? "caseSensitive" : "caseInsensitive")
                + ", " + (regexType ? "Regex" : "ShellExp")
                ;
    } // toString()
    
    //---------------------------------------------------------------------------------------------
    @Override  public Type type() { return Type.PATH; }
    
} // PathFilter
