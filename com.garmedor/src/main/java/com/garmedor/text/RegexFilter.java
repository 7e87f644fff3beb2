package com.garmedor.text;

import com.garmedor.InputType;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.ITextFilter;
import com.norvabex.StringHelper;
import com.norvabex.io.json.IJsonState;
import com.norvabex.io.json.JsonObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegexFilter implements ITextFilter, IJsonState
{
  public static String displayStringToRegex(String displayString)
  {
    return StringHelper.replace(displayString, "\\t", "\t"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static String filter(String contents, List<IFilter> regexFilters)
  {
    char[] filterResults = contents.toCharArray();

    applyFilters(contents, filterResults, regexFilters);

    int count = 0;

    for (int index = 0; index < filterResults.length; ++index)
    {
      if (filterResults[index] != 0)
      {
        filterResults[count++] = filterResults[index];
      }
    }

    return String.valueOf(filterResults, 0, count);
  }

  public static char[] getMatched(CharSequence contents, List<IFilter> regexFilters)
  {
    return applyFilters(contents, null, regexFilters);
  }

  private static char[] applyFilters(CharSequence contents, char[] matching, List<IFilter> regexFilters)
  {
    char[] filterResults = matching;

    if (filterResults == null)
    {
      filterResults = contents.toString().toCharArray();
    }

    int length = filterResults.length;

    for (IFilter filter : regexFilters)
    {
      ITextFilter textFilter = (ITextFilter)filter;
      Pattern pattern = textFilter.pattern();

      int patternKind = ((RegexFilter)textFilter).getKind();
      
      boolean ignoreWhitespace = ((patternKind & RegexFilter.KIND_WHITESPACE) != 0); 
      boolean ignoreDelimiters = ((patternKind & RegexFilter.KIND_DELIMITER) != 0);
      
      if (ignoreWhitespace || ignoreDelimiters)
      {
        for (int index = length; --index >= 0;)
        {
          char character = filterResults[index];

          if ((ignoreWhitespace && (character == ' ' || character == '\t'))
            || (ignoreDelimiters &&
             (character == '\n'
              || character == '\r'
              || character == '\f'
              || character == '\u000b')) )
          {
            filterResults[index] = 0;
          }
        }
      }
      else
      {
        Matcher matcher = pattern.matcher(contents);

        while (matcher.find())
        {
          int rangeStart = matcher.start(0);
          int rangeEnd = matcher.end(0);

          for (int index = rangeStart; index < rangeEnd; ++index)
          {
            filterResults[index] = 0;
          }
        }
      }
    }

    return filterResults;
  }

  public static String regexToDisplayString(String regularExpression)
  {
    return StringHelper.replace(regularExpression, "\t", "\\t"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static enum Target
  {
    CHARS,
    FILE;

    public static Target fromJson(String json)
    {
      return CHARS.toJson().equals(json) ? CHARS : FILE;
    }

    public String toJson()
    {
      return name().substring(0, 1).toLowerCase();
    }
  }

  // Predefined expressions that are filtered per character instead of by regex matching.
  private static final int KIND_DELIMITER = 0x1;
  private static final int KIND_GIVEN = 0x0;
  private static final int KIND_WHITESPACE = 0x2;
  private static final int KIND_WHITESPACE_WITH_WILDCARD = 0x3;

  public static final class JsonId
  {
    final RegexFilter filter;

    public JsonId(RegexFilter filter)
    {
      this.filter = filter;
    }

    public static final String TEXT_01 = "t1"; //$NON-NLS-1$
    public static final String TEXT_02 = "t2"; //$NON-NLS-1$
    public static final String TEXT_03 = "t3"; //$NON-NLS-1$
    
    public static final String TEXT_I1 = "ti1"; //$NON-NLS-1$
    public static final String TEXT_I2 = "ti2"; //$NON-NLS-1$
  }
  
  public static final class RegEx
  {
    private RegEx()
    {
    }

    public static final String BLANK_LINES = "^[ \t]*$"; //$NON-NLS-1$

    public static final String IGNORE_DELIMITERS = "[\\n\\r\\f\\x0B]$"; //$NON-NLS-1$

    public static final String IGNORE_WHITESPACE = "[ \\t]*"; //$NON-NLS-1$

    public static final String CPP_COMMENTS = "[ \t]*//[^\"]*$"; //$NON-NLS-1$

    public static final String CVS_COMMENTS = "\\$(Author|Date|Header|Id|Locker|Name|RCSfile|Revision|Source|State):[^$]*\\$"; //$NON-NLS-1$
  }
  
  public static final class Tag
  {
    private Tag() {}
  
    public static final String DESCRIPTION = "description"; //$NON-NLS-1$
    public static final String ENABLED = "enabled"; //$NON-NLS-1$
    public static final String EXPRESSION = "expression"; //$NON-NLS-1$
    public static final String TARGET = "target"; //$NON-NLS-1$
  }
  
  public RegexFilter()
  {
  }
  
  public RegexFilter(Object jsonObject)
  {
    JsonObject jObj = (JsonObject)jsonObject;
    
    String expression = jObj.getString("ex"); //$NON-NLS-1$
    this.pattern = Pattern.compile(expression);
    
    classify(expression);
    
    this.enabled = jObj.getBoolean("on"); //$NON-NLS-1$
    this.target = Target.fromJson(jObj.getString("tgt")); //$NON-NLS-1$
    
    this.description = jObj.getString("dsc"); //$NON-NLS-1$
  }

  public RegexFilter(RegexFilter source, boolean enabledOverride)
  {
    this.description = source.description;
    
    if (source.pattern != null)
    {
      this.pattern = Pattern.compile(source.pattern.pattern());
    }
    
    this.target = source.target;
    this.enabled = enabledOverride;
    this.kind = source.kind;
    this.id = source.id;
  }

  public RegexFilter(String expression, String description, Target target, boolean enabled)
  {
    this(expression, description, target, enabled, null);
  }

  public RegexFilter(String expression, String description, Target target, boolean enabled, String id)
  {
    classify(expression);
    
    this.pattern = Pattern.compile(expression);
    this.description = StringHelper.getSafeString(description);
    this.target = target;
    this.enabled = enabled;
    this.id = StringHelper.getSafeString(id);
  }

  @Override
  public IFilter clone(boolean enabled)
  {
    return new RegexFilter(this, enabled);
  }

  protected Element createElement(Document ownerDocument, Element parent, String elementName, String elementValue, boolean asCDATA)
  {
    Element element = ownerDocument.createElement(elementName);

    if (!StringHelper.isEmpty(elementValue))
    {
      if (asCDATA)
      {
        element.appendChild(ownerDocument.createCDATASection(elementValue));
      }
      else
      {
        element.setTextContent(elementValue);
      }
    }

    parent.appendChild(element);

    return element;
  }

  public String description()
  {
    return description;
  }

  public boolean enabled()
  {
    return enabled;
  }

  @Override
  public boolean equals(Object object)
  {
    return equals(object, false);
  }

  public boolean equals(Object object, boolean compareEnabled)
  {
    if (this == object)
    {
      return true;
    }

    if (!(object instanceof RegexFilter))
    {
      return false;
    }

    RegexFilter other = (RegexFilter)object;

    if (compareEnabled)
    {
      if (enabled() != other.enabled())
      {
        return false;
      }
    }

    if (!description.equals(other.description) || target != other.target
      || visible() != other.visible() || !pattern.pattern().equals(other.pattern.pattern()))
    {
      return false;
    }

    return true;
  }
  
  private int kind;

  private final int getKind()
  {
    return kind;
  }

  public String expression()
  {
    return pattern != null ? pattern.pattern() : ""; //$NON-NLS-1$
  }

  public void fromJson(Object jsonObject)
  {
  }

  @Override
  public int hashCode()
  {
    int result = this.hash;

    if (result == 0)
    {
      result = 17;
      result = 31 * result + (visible() ? 1 : 0);
      result = 31 * result + description.hashCode();
      result = 31 * result + target.hashCode();
      result = 31 * result + pattern.pattern().hashCode();
      this.hash = result;
    }

    return result;
  }

  private String id;

  public String jsonId()
  {
    return id;
  }

  protected Pattern pattern;

  public Pattern pattern()
  {
    return pattern;
  }

  @Override
  public Element report(Element rootElement)
  {
    if (!enabled())
    {
      return null;
    }
    
    Document ownerDocument = rootElement.getOwnerDocument();
    
    Element filterElement = ownerDocument.createElement("filter"); //$NON-NLS-1$
    
    rootElement.appendChild(filterElement);

    createElement(ownerDocument, filterElement, Tag.EXPRESSION, expression(), true);
    
    createElement(ownerDocument, filterElement, Tag.TARGET, target().toString(), false);

    createElement(ownerDocument, filterElement, Tag.DESCRIPTION, description(), true);
    
    return null;
  }

  private void classify(String expression)
  {
    if ("[ \\t]*".equals(expression))
    {
      this.kind = KIND_WHITESPACE;
    }
    else if ("[\\n\\r\\f\\x0B]$".equals(expression))
    {
      this.kind = KIND_DELIMITER;
    }
    else if ("\\s".equals(expression))
    {
      this.kind = KIND_WHITESPACE_WITH_WILDCARD;
    }
    else
    {
      this.kind = KIND_GIVEN;
    }
  }
  
  public Target target()
  {
    return target;
  }

  public void toJson(Object jsonObject)
  {
    JsonObject jObj = (JsonObject)jsonObject;
    
    jObj.put("tp", InputType.TEXT.toJson()); //$NON-NLS-1$
    
    jObj.put("on", enabled()); //$NON-NLS-1$
    jObj.put("tgt", target().toJson()); //$NON-NLS-1$
    jObj.put("ex", expression()); //$NON-NLS-1$
    jObj.put("dsc", description()); //$NON-NLS-1$
  }
  
  @Override
  public InputType type()
  {
    return InputType.TEXT;
  }

  public boolean visible()
  {
    return kind == KIND_GIVEN ? true : false;
  }
  
  private String description;

  boolean enabled;
  
  private RegexFilter.Target target = RegexFilter.Target.CHARS;
  
  private volatile int hash;
}
