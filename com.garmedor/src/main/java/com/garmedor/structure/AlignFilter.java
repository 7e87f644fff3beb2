/*
 * Defines an alignment rule that pairs a name from one side with a name from the other side, using
 * two expressions that are either regular expressions or shell-style patterns converted to regex.
 * The full constructor checks the expressions, builds an optional folder-name pattern that limits
 * where the rule applies, and then compiles both expressions into one DualPattern through
 * setExpressions. The copy constructor reuses those compiled objects. Matching works on a pair of
 * names, while equality, hashing, JSON output and the XML report all work from the raw expression
 * strings and the two flags.
 */
package com.garmedor.structure;

import com.garmedor.script.Filter;
import com.norvabex.StringUtil;
import com.norvabex.io.IFile;
import com.norvabex.regex.DualPattern;
import com.norvabex.regex.RegexUtil;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

/**
 * Always built with Action.ALIGN and Target.BOTH, so only the expressions, flags and folder scope
 * tell one align rule from another.
 */
public class AlignFilter extends FolderFilter implements com.garmedor.script.AlignFilter {
    /**
     * Assigns the source's flags, raw expressions and compiled patterns directly instead of
     * recompiling them, so the copy matches exactly as the source does; only the enabled state
     * comes from the argument, through the base copy constructor.
     */
    public AlignFilter(AlignFilter other, boolean enabled, boolean requiresRecompare) {
        super(other, enabled);
        this.regexType = other.regexType;
        this.caseSensitive = other.caseSensitive;
        this.exp1 = other.exp1;
        this.exp2 = other.exp2;
        this.dualPattern = other.dualPattern;
        this.strFolders = other.strFolders;
        this.ptnFolders = other.ptnFolders;
    }

    public AlignFilter(String exp1, String exp2, boolean regexType,
            boolean caseSensitive, String applyToFolders, boolean enabled,
            String description) throws PatternSyntaxException {
        super(FolderFilter.Action.ALIGN, FolderFilter.Target.BOTH, enabled, description);
        if(exp1 == null) throw new NullPointerException("expression1");
        if(exp2 == null) throw new NullPointerException("expression2");
        // Null and empty expressions are rejected before any field is set, so a half-built filter
        // never reaches setExpressions.
        if(exp1.isEmpty()) throw new IllegalArgumentException("'expression1' cannot be empty");
        if(exp2.isEmpty()) throw new IllegalArgumentException("'expression2' cannot be empty");
        this.regexType = regexType;
        this.caseSensitive = caseSensitive;
        this.strFolders = StringUtil.makeSafe(applyToFolders);
        // patternFlags() reads caseSensitive, so this line must stay after that field is assigned.
        // An empty folder string leaves ptnFolders null, which appliesToFolder treats as matching
        // every folder.
        this.ptnFolders = strFolders.isEmpty() ? null : Pattern.compile(RegexUtil.shell2regex(strFolders, 0), patternFlags());
        // Runs last because it depends on both regexType and caseSensitive already being set.
        setExpressions(exp1, exp2);
    }

    public boolean appliesToFolder(String name) {
        if(ptnFolders == null) return true;
        else return ptnFolders.matcher(name).matches();
    }

    @Override public AlignFilter clone(boolean enabled) {
        return new AlignFilter(this, enabled, isEnabled() ^ enabled);
    }

    @Override public boolean equals(Filter o, boolean strict) {
        if(this == o)
            return true;
        if(!(o instanceof AlignFilter))
            return false;
        final AlignFilter other = (AlignFilter)o;
        // Compares the expressions as typed, not the compiled patterns. For example, "a*" as a
        // shell pattern and "a*" as a regex are told apart only by regexType.
        if(this.regexType == other.regexType && this.caseSensitive == other.caseSensitive &&
                this.exp1.equals(other.exp1) && this.exp2.equals(other.exp2) &&
                this.strFolders.equals(other.strFolders) && super.equals(o, strict))
            return true;
        else
            return false;
    }

    @Override public void fromJson(JsonReader jr) throws IOException { }

    @Override public String getApplyToFolders() {
        return strFolders;
    }

    @Override public boolean getCaseSensitive() {
        return caseSensitive;
    }

    @Override public String getDisplayExpression() {
        return exp1 + "=" + exp2;
    }

    @Override public String getExpression() {
        return exp1;
    }

    @Override public String getSecondaryExpression() {
        return exp2;
    }

    @Override public com.garmedor.script.FolderFilter.Target getTarget() {
        return com.garmedor.script.FolderFilter.Target.FILES_AND_FOLDERS;
    }

    @Override public int hashCode() {
        // The hash is cached in a volatile field where 0 means not yet computed, so a filter whose
        // fields hash to exactly 0 recomputes on every call. It covers the same fields that equals
        // compares.
        int result = hashCode;
        if(result == 0) {
            result = 17;
            result = 31 * result + (caseSensitive ? 1 : 0);
            result = 31 * result + (regexType ? 1 : 0);
            result = 31 * result + exp1.hashCode();
            result = 31 * result + exp2.hashCode();
            result = 31 * result + strFolders.hashCode();
            result = 31 * result + super.hashCode();
            hashCode = result;
        }
        return result;
    }

    @Override public boolean isRegexType() {
        return regexType;
    }

    @Override public boolean matches(IFile file) {
        // Alignment needs a name from each side, so the single-file form is refused; callers must
        // use matches(String, String).
        throw new UnsupportedOperationException("matches(IFile file)");
    }

    @Override public boolean matches(String name1, String name2) {
        return dualPattern.matches(name1, name2);
    }

    private int patternFlags() {
        // Example: with caseSensitive false this returns CASE_INSENSITIVE | UNICODE_CASE, so case
        // folding also covers non-ASCII letters.
        return caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    }

    @Override public Element report(Element parent) {
        Element rule = super.report(parent);
        // Adds a "regex" child under the rule element that the base report created, recording
        // whether the expressions are regex or shell type.
        createElement(parent.getOwnerDocument(), rule, "regex", Boolean.toString(isRegexType()), false);
        return rule;
    }

    private void setExpressions(String exp1, String exp2)
            throws PatternSyntaxException {
        assert exp1 != null && exp2 != null;
        // The raw strings are stored before any conversion, so getters, equals, hashCode and
        // toJson see the text as given, while only the compiled pattern uses the converted form.
        this.exp1 = exp1;
        this.exp2 = exp2;
        if(!regexType) {
            exp1 = RegexUtil.shell2regexSingle(exp1, 1);
            exp2 = RegexUtil.shell2regexSingle(exp2, 3);
        }

        final int flags = patternFlags();
        // For shell type this compares the converted second expression, not the text as typed.
        // When it is exactly ".*", no DualPattern is compiled.
        dualPattern = ALL_REG_EX.equals(exp2) ? null : DualPattern.compile(exp1, exp2, flags);
    }

    @Override public void toJson(JsonWriter jw) throws IOException {
        super.toJson(jw);
        jw.name("rex").value(isRegexType());
        jw.name("cs").value(getCaseSensitive());
        jw.name("ex").value(exp1);
        jw.name("sex").value(exp2);
        // "af" is written only for a non-empty folder scope, so a missing key stands for a rule
        // that applies to every folder.
        if(!strFolders.isEmpty())
            jw.name("af").value(strFolders);
    }

    @Override public FolderFilter.Type type() {
        return FolderFilter.Type.ALIGN;
    }







    /** Indicates the regular expression that matches everything. */
    private static final String ALL_REG_EX = ".*";

    /** Indicates whether or not this pattern is case sensitive. */
    private final boolean caseSensitive;

    /** Indicates the lazy dual pattern that determines whether or not a file name matched the pattern. */
    private DualPattern dualPattern;
    /** The first expression. */
    private String exp1 = "";
    /** The second expression. */
    private String exp2 = "";
    /**
     * Lazily filled by hashCode(); volatile so a value cached by one thread is seen by others.
     */
    private volatile int hashCode;
    /** Pattern for matching against folder names. */
    final Pattern ptnFolders;
    /** Indicates, whether or not this pattern is regex type (false for shell type). */
    private final boolean regexType;
    /** String representation of ptnFolders. */
    final String strFolders;
}
