/*
 * Represents one text filter, made from a regular expression, a target of characters or lines, an
 * enabled flag, a description and a JSON id. Its static routines apply a list of filters to text
 * by setting each filtered character to '\0' and then compacting what remains. Three exact
 * expressions set bits in equivalence; those filters then scan for fixed characters instead of
 * running the regex, and they are neither regex-type nor visible. Filters are read from and
 * written to JSON, compared without regard to the enabled flag unless strict, and written into a
 * DOM report.
 */
package com.garmedor.text;

import com.garmedor.DocType;
import com.garmedor.Msg;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.script.Filter;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TextFilter implements ITextFilter, IJsonState
{
  public enum Target
  {
    CHARS(Msg.RegexFilter_Target_chars, "c"), //$NON-NLS-1$
    LINES(Msg.RegexFilter_Target_lines, "l"); //$NON-NLS-1$


    /**
     * Any text other than LINES' "l" is expected to be CHARS' "c", and with assertions off it
     * falls back to CHARS.
     */
    public static Target fromJson(String string)
    {
      if (string.equals(LINES.jsonText))
      {
        return LINES;
      }

      assert string.equals(CHARS.jsonText);
      return CHARS;
    }

    private final String jsonText;
    private final String text;


    Target(String text, String jsonText)
    {
      this.text = text;
      this.jsonText = jsonText;
    }


    public String toJson()
    {
      return jsonText;
    }


    @Override
    public String toString()
    {
      return text;
    }
  }


  private static final Logger LOG =
    LoggerFactory.getLogger(TextFilter.class);

  public static final String FDITF_ID_01 = "ti1"; //$NON-NLS-1$

  public static final String FDITF_ID_02 = "ti2"; //$NON-NLS-1$

  public static final String FDTF_ID_01 = "t1"; //$NON-NLS-1$

  public static final String FDTF_ID_02 = "t2"; //$NON-NLS-1$

  public static final String FDTF_ID_03 = "t3"; //$NON-NLS-1$

  /**
   * Bit flags that are combined in equivalence; a value of 0 means an ordinary regex filter.
   */
  private static final int IGNORE_DELIMITERS = 1;

  private static final int IGNORE_WHITESPACE = 1 << 1;


  public static final class RegEx
  {
    public static final String BLANK_LINES = "^[ \t\\x0B\f]*$"; //$NON-NLS-1$

    public static final String CPP_COMMENTS = "//.*$"; //$NON-NLS-1$

    // @formatter:off
    public static final String CVS_COMMENTS =
      "\\$(Author|Date|Header|Id|Locker|Name|RCSfile|Revision|Source|State):[^$]*\\$"; //$NON-NLS-1$
    // @formatter:on

    public static final String IGNORE_LINE_ENDINGS = "[\\n\\r\\f\\x0B]$"; //$NON-NLS-1$

    /**
     * setEquivalence compares an expression to this constant and to IGNORE_LINE_ENDINGS by exact
     * string, so only these exact texts switch to the fixed-character scan.
     */
    public static final String IGNORE_WHITESPACE = "[ \\t]*"; //$NON-NLS-1$


    private RegEx()
    {
      super();
    }
  }


  public static final class Tag
  {
    public static final String DESCRIPTION = "description"; //$NON-NLS-1$

    public static final String EXPRESSION = "expression"; //$NON-NLS-1$

    private static final String FILTER = "filter"; //$NON-NLS-1$

    public static final String TARGET = "target"; //$NON-NLS-1$


    private Tag()
    {
      super();
    }
  }


  /**
   * Turns the two-character escape backslash-t that users type into a real tab character;
   * regexToDisplayString does the reverse.
   */
  public static String displayStringToRegex(String s)
  {
    return StringUtil.replace(s, "\\t", "\t"); //$NON-NLS-1$ //$NON-NLS-2$
  }


  /**
   * getMatched blanks each filtered character to '\0' in place, then the loop shifts the remaining
   * characters forward in order. Example: "a b" with a whitespace filter becomes 'a','\0','b' and
   * yields "ab". Any '\0' already in s is dropped as well.
   */
  public static String filter(String s, List<? extends IFilter> filters)
  {
    char[] chars = s.toCharArray();
    getMatched(s, chars, filters);

    // compact the remaining characters, dropping the blanked-out ones
    int outputLength = 0;

    for (int inputIx = 0; inputIx < chars.length; inputIx++)
    {
      if (chars[inputIx] != '\0')
      {
        chars[outputLength++] = chars[inputIx];
      }
    }
    return String.valueOf(chars, 0, outputLength);
  }


  /**
   * Each filter must be a TextFilter, because it is cast to one to read its equivalence. Regex
   * filters match against the original sequence, not the partly blanked array, so earlier filters
   * do not change what later ones match; overlapping matches are simply blanked again.
   */
  private static char[] getMatched(CharSequence sequence, char[] chars, List<? extends IFilter> filters)
  {
    if (chars == null)
    {
      chars = sequence.toString().toCharArray();
    }
    int charCount = chars.length;

    for (IFilter f : filters)
    {
      ITextFilter filter = (ITextFilter)f;
      Pattern pattern = filter.pattern();
      int equivalence = ((TextFilter)filter).equivalence();

      boolean ignoreWhitespace = (equivalence & IGNORE_WHITESPACE) != 0;
      boolean ignoreDelimiters = (equivalence & IGNORE_DELIMITERS) != 0;
      boolean constantFilter = ignoreWhitespace || ignoreDelimiters;

      if (!constantFilter)
      {
        Matcher matcher = pattern.matcher(sequence);

        while (matcher.find())
        {
          int start = matcher.start(0);
          int end = matcher.end(0);

          if (LOG.isDebugEnabled())
          {
            LOG.debug("Matched: '" + sequence.subSequence(start, end) + "'");
          }

          for (int charIx = start; charIx < end; charIx++)
          {
            chars[charIx] = '\0';
          }
        }
      }
      else
      {
        int countWS = 0;
        int countNL = 0;

        // The fixed-character path scans every character from the end. The whitespace and
        // delimiter sets do not overlap, so each character adds to at most one count. With both
        // bits set, as "\\s" does, it blanks the same characters that Java's \s matches.
        for (int charIx = charCount; --charIx >= 0;)
        {
          char c = chars[charIx];

          if (ignoreWhitespace && (c == ' ' || c == '\t'))
          {
            chars[charIx] = '\0';
            countWS++;
          }

          if (ignoreDelimiters && (c == '\n' || c == '\r' || c == '\f' || c == 0x0B))
          {
            chars[charIx] = '\0';
            countNL++;
          }
        }

        if (LOG.isDebugEnabled() && (countWS > 0 || countNL > 0))
        {
          LOG.debug("Ignore whitespaces=" + countWS + ", delimiters=" + countNL);
        }
      }
    }
    return chars;
  }


  /**
   * Returns a new array copied from s, with each filtered position set to '\0' and compaction left
   * to the caller.
   */
  public static char[] getMatched(CharSequence s, List<? extends IFilter> filters)
  {
    return getMatched(s, null, filters);
  }


  /**
   * Shows tabs as the escape backslash-t so an expression can be displayed and edited.
   */
  public static String regexToDisplayString(String regex)
  {
    return StringUtil.replace(regex, "\t", "\\t"); //$NON-NLS-1$ //$NON-NLS-2$
  }


  private final String description;

  private final boolean enabled;

  /**
   * Bits set by setEquivalence; the value stays 0 for any expression other than the three special
   * ones.
   */
  private int equivalence;

  /**
   * Hash cached on first use, with 0 meaning not yet computed; if two threads race, they only
   * compute the same value twice.
   */
  private volatile int hashCode;

  private String jsonId;

  private final Pattern pattern;

  private final Target target;


  /**
   * Reads the name/value pairs of a JSON object the caller has already opened, and stops at the
   * object's end without consuming it. The keys are ex, on, tgt and dsc, with defaults of disabled
   * and CHARS. Any other key trips an assertion and, with assertions off, is skipped. The ex key
   * must be present, since its value is compiled directly.
   */
  public TextFilter(JsonReader jr) throws IOException
  {
    boolean enabled = false;
    String exp = null;
    String description = null;
    Target target = Target.CHARS;

    while (jr.hasNext())
    {
      String key = jr.nextName();

      if (key.equals("ex")) //$NON-NLS-1$
      {
        exp = jr.nextString();
      }
      else if (key.equals("on")) //$NON-NLS-1$
      {
        enabled = jr.nextBoolean();
      }
      else if (key.equals("tgt")) //$NON-NLS-1$
      {
        target = Target.fromJson(jr.nextString());
      }
      else if (key.equals("dsc")) //$NON-NLS-1$
      {
        description = jr.nextString();
      }
      else
      {
        assert false;
        jr.skipValue();
      }
    }
    pattern = Pattern.compile(exp);
    setEquivalence(exp);
    this.enabled = enabled;
    this.target = target;
    this.description = description;
  }


  public TextFilter(String regex, Target target, String description)
  {
    this(regex, target, true, description, null);
  }


  /**
   * Equivalence is derived from the raw regex before compiling. An invalid regex makes
   * Pattern.compile throw PatternSyntaxException, so no filter is built.
   */
  public TextFilter(String regex, Target target, boolean enabled, String description, String jsonId)
  {
    setEquivalence(regex);
    pattern = Pattern.compile(regex);
    this.target = target;
    this.enabled = enabled;
    this.description = StringUtil.makeSafe(description);
    this.jsonId = StringUtil.makeSafe(jsonId);
  }


  /**
   * Copies every field except the cached hash, which is recomputed on demand, and recompiles the
   * pattern from its source text. The enabled flag comes from the argument.
   */
  public TextFilter(TextFilter other, boolean enabled)
  {
    this.description = other.description;

    if (other.pattern != null)
    {
      pattern = Pattern.compile(other.pattern.pattern());
    }
    else
    {
      pattern = null;
    }
    this.target = other.target;
    this.enabled = enabled;
    this.equivalence = other.equivalence;
    this.jsonId = other.jsonId;
  }


  @Override
  public IFilter clone(boolean enabled)
  {
    return new TextFilter(this, enabled);
  }


  /**
   * Appends the new element to parent with content as CDATA or as plain text; empty content gives
   * an element with no children.
   */
  protected Element createElement(Document domDoc, Element parent, String tag, String content, boolean cdata)
  {
    Element element = domDoc.createElement(tag);

    if (!StringUtil.isEmpty(content))
    {
      if (cdata)
      {
        element.appendChild(domDoc.createCDATASection(content));
      }
      else
      {
        element.setTextContent(content);
      }
    }
    parent.appendChild(element);
    return element;
  }


  @Override
  public DocType docType()
  {
    return DocType.TEXT;
  }


  @Override
  public boolean equals(Filter o, boolean strict)
  {
    if (this == o)
    {
      return true;
    }

    if (!(o instanceof TextFilter))
    {
      return false;
    }
    TextFilter other = (TextFilter)o;

    // The enabled state matters only in strict mode. equals(Object) uses non-strict mode, which
    // matches hashCode, since that also ignores enabled and jsonId.
    if (strict && isEnabled() != other.isEnabled())
    {
      return false;
    }

    if (description.equals(other.description) && target == other.target && isRegexType() == other.isRegexType() &&
        pattern.pattern().equals(other.pattern.pattern()))
    {
      return true;
    }
    return false;
  }


  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof Filter)
    {
      return equals((Filter)obj, false);
    }
    return false;
  }


  private final int equivalence()
  {
    return equivalence;
  }


  @Override
  public void fromJson(JsonReader jr) throws IOException
  {
  }


  @Override
  public String getDescription()
  {
    return description;
  }


  @Override
  public String getDisplayExpression()
  {
    return (getExpression());
  }


  @Override
  public String getExpression()
  {
    return (pattern != null) ? (pattern.pattern()) : "";
  }


  @Override
  public int hashCode()
  {
    int result = hashCode;

    // Combines the same fields that equals compares, using the 17/31 scheme.
    if (result == 0)
    {
      result = 17;
      result = 31 * result + (isRegexType() ? 1 : 0);
      result = 31 * result + description.hashCode();
      result = 31 * result + target.hashCode();
      result = 31 * result + pattern.pattern().hashCode();
      hashCode = result;
    }
    return result;
  }


  @Override
  public boolean isEnabled()
  {
    return enabled;
  }


  @Override
  public boolean isForLines()
  {
    if (target == Target.LINES)
    {
      return true;
    }
    return false;
  }


  @Override
  public boolean isRegexType()
  {
    // Only filters with no equivalence bits count as regex-type; the three fixed-character filters
    // do not.
    if (equivalence == 0)
    {
      return true;
    }
    return false;
  }


  @Override
  public boolean isVisible()
  {
    // Uses the same rule as isRegexType, so the fixed-character filters are hidden.
    if (equivalence == 0)
    {
      return true;
    }
    return false;
  }


  @Override
  public String jsonId()
  {
    return jsonId;
  }


  @Override
  public Pattern pattern()
  {
    return pattern;
  }


  @Override
  public Element report(Element parent)
  {
    // Disabled filters add nothing to the report. Enabled ones add a filter element holding the
    // expression and description as CDATA and the target's display text.
    if (!isEnabled())
    {
      return null;
    }
    Document doc = parent.getOwnerDocument();
    Element filterElt = doc.createElement(Tag.FILTER);
    parent.appendChild(filterElt);

    createElement(doc, filterElt, Tag.EXPRESSION, getExpression(), true);
    createElement(doc, filterElt, Tag.TARGET, target().toString(), false);
    createElement(doc, filterElt, Tag.DESCRIPTION, getDescription(), true);
    return null;
  }


  private void setEquivalence(String regex)
  {
    // Examples: "[ \\t]*" gives 2, "[\\n\\r\\f\\x0B]$" gives 1 and "\\s" gives 3.
    if (regex.equals(RegEx.IGNORE_WHITESPACE))
    {
      equivalence = IGNORE_WHITESPACE;
    }
    else if (regex.equals(RegEx.IGNORE_LINE_ENDINGS))
    {
      equivalence = IGNORE_DELIMITERS;
    }
    else if ("\\s".equals(regex)) //$NON-NLS-1$
    {
      equivalence = IGNORE_DELIMITERS | IGNORE_WHITESPACE;
    }
  }


  @Override
  public Target target()
  {
    return target;
  }


  @Override
  public void toJson(JsonWriter jw) throws IOException
  {
    // Writes only name/value pairs; the caller opens and closes the surrounding object.
    jw.name("tp").value(DocType.TEXT.toJson()); //$NON-NLS-1$
    jw.name("on").value(isEnabled()); //$NON-NLS-1$
    jw.name("tgt").value(target().toJson()); //$NON-NLS-1$
    jw.name("ex").value(getExpression()); //$NON-NLS-1$
    jw.name("dsc").value(getDescription()); //$NON-NLS-1$
  }


  @Override
  public String toString()
  {
    // @formatter:off
    String info = getDescription() +
        "   docType=" + docType() + //$NON-NLS-1$
        "   regex=" + getExpression() + //$NON-NLS-1$
        "   enabled=" + isEnabled() + //$NON-NLS-1$
        "   target=" + target(); //$NON-NLS-1$
    // @formatter:on
    return info;
  }


  @Override
  public String[] toStringArray(boolean header)
  {
    // The header labels line up with the columns of the data row built below.
    if (header)
    {
      return new String[]
      {
          "Filter", //$NON-NLS-1$
          "Description", //$NON-NLS-1$
          "RegEx", //$NON-NLS-1$
          "Target" }; //$NON-NLS-1$
    }
    // The RegEx column reports isRegexType, so fixed-character filters show "No".
    String regex = (isRegexType()) ? "Yes" : "No"; //$NON-NLS-1$ //$NON-NLS-2$
    return new String[]
    {
        getDisplayExpression(),
        getDescription(),
        regex,
        target().toString()
    };
  }
}
