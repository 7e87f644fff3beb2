package com.garmedor;

import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.ui.UIMsg;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.io.BomHeader;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.StructFileInfo;
import com.norvabex.io.TextEncoding;
import com.norvabex.io.UriInfoKey;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Class to manage the uri and other attributes of a document. The purpose of this class is to allow these
 * attributes to be immutable.
 */
public class UriInfo
{
  /**
   * Fields of a URI description that may change.
   */
  public enum Field
  {
    ALL, BOOKMARK, ENCODING, ERROR, LINE_ENDING, LOCALE, URI
  }

  /** Logger instance for our class. */
  protected static final Logger LOG = LoggerFactory.getLogger(UriInfo.class);

  /** Prefix of the keys used to store most-recently-used URIs. */
  public static final String MRU_URI = "MRU_URI";

  /**
   * Create the preferences key for the most-recently-used URI of a role.
   * @param strRole a Role to catenate with {@code MRU_URI}
   */
  public static String constructMruName(String strRole)
  {
    return MRU_URI + '.' + strRole;
  }

  /**
   * Is the {@code uri} a "hint URI", i.e.,
   * does it match the pattern of a placeholder display URI?
   * @param uri URI to check for hint value
   * @return true if {@code uri} is a hint value; false otherwise
   */
  public static boolean isHintUri(String uri)
  {
    // A hint may be the untitled name alone or followed by digits only; one other character after
    // the name rejects it.
    if (uri.startsWith(Msg.Doc_untitled))
    {
      final int uriLength = uri.length();

      for (int uriCharIx = Msg.Doc_untitled.length(); uriCharIx < uriLength; uriCharIx++)
      {
        if (!Character.isDigit(uri.charAt(uriCharIx)))
        {
          return false;
        }
      }

      return true;
    }

    if (isTypeDisplayUri(uri, FileType.FILE) || isTypeDisplayUri(uri, FileType.FOLDER))
    {
      return true;
    }

    // Not one of the hint patterns
    return false;
  }

  /**
   * Check if the {@code uri} matches the display pattern for the {@code type}, either alone or
   * prefixed by a role name.
   *
   * @param uri String to check
   * @param type FileType whose string form is matched
   * @return true if {@code uri} matches the displayed 'uri' for the {@code type}
   */
  private static boolean isTypeDisplayUri(String uri, FileType type)
  {
    final String strType = type.toString();

    if (uri.equals(strType))
    {
      return true;
    }

    // A role name must begin the URI and the type name must end it; any text between them is
    // accepted.
    if (uri.endsWith(strType))
    {
      if (uri.startsWith(UIMsg.Role_ref) || uri.startsWith(UIMsg.Role_one) || uri.startsWith(UIMsg.Role_two) ||
          uri.startsWith(UIMsg.Role_modified) || uri.startsWith(UIMsg.Role_oneModified) ||
          uri.startsWith(UIMsg.Role_twoModified))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Build the map of Roles to UriInfo instances based on the command line arguments.
   */
  public static Map<Role, UriInfo> processCmdLineArgs(List<String> args)
  {
    // A null list is logged but treated like an empty one, giving an empty map instead of failing.
    if (args == null)
    {
      LOG.warn("'args' == null");
    }

    if (args == null || args.isEmpty())
    {
      return Collections.emptyMap();
    }

    final Map<Role, UriInfo> uriInfos = new EnumMap<>(Role.class);
    final int endArgIndex = args.size() - 1;

    // Arguments are assigned to roles from the last one backwards
    for (int uriIx = 0; uriIx < Role.count(); uriIx++)
    {
      // The role for each index depends on the argument count, so the same index may map to a
      // different role when fewer arguments are given.
      final Role role = Relation.argToRole(uriIx, args.size());
      final int adjustedArgIx = endArgIndex - uriIx;

      if (adjustedArgIx >= 0)
      {
        uriInfos.put(role, new UriInfo(args.get(adjustedArgIx), true));
      }
      else
      {
        uriInfos.put(role, new UriInfo());
      }
    }

    return uriInfos;
  }

  /** The raw URI string, if any; never null. */
  private final String uri;

  /** The type of the target file. */
  private final FileType fType;

  /** The type of the document loaded from the file. */
  private final ContentType cType;

  /**
   * An exception thrown when trying to access the target file, if any.
   */
  private final Throwable error;

  /** Holds the optional properties. */
  private final Map<UriInfoKey, Object> props;

  /** Holds the optional properties in an unmodifiable form. */
  private final Map<UriInfoKey, Object> umProps;

  /**
   * Empty-argument constructor.
   */
  public UriInfo()
  {
    this("", false);
  }

  /**
   * Construct an UriInfo instance for {@code uri} and let its constructor "figure out" what kind of file it is
   * pointing to.
   *
   * @param uri value to store; null converted to empty String
   */
  public UriInfo(String uri)
  {
    this(uri, FileType.UNKNOWN);
  }

  /**
   * Construct an UriInfo instance for {@code uri} and let its constructor "figure out" what kind of file it is
   * pointing to if {@code figureOutType} is true.
   *
   * @param uri value to store; null converted to empty String
   */
  public UriInfo(String uri, boolean figureOutType)
  {
    this(uri, FileType.UNKNOWN, ContentType.UNKNOWN, null, null, figureOutType);
  }

  /**
   * Constructor to store the arguments in this instance's fields.
   *
   * @param uri value to store; null converted to empty String
   * @param fType value to store; null converted to FileType.UNKNOWN
   */
  public UriInfo(String uri, FileType fType)
  {
    this(uri, fType, ContentType.UNKNOWN, null, null);
  }

  /**
   * Constructor to store and validate all the arguments in this instance's fields.
   * Calls {@link #UriInfo(String, FileType, ContentType, Throwable, Map, boolean)} with
   * {@code figureOutType} set to {@code true}.
   *
   * @param uri value to store; null converted to empty String
   * @param fType value to store; null converted to FileType.UNKNOWN
   * @param cType value to store; null converted to ContentType.UNKNOWN
   * @param ex value to store; null for no exception
   */
  public UriInfo(String uri, FileType fType, ContentType cType, Throwable ex, Map<UriInfoKey, Object> props)
  {
    this(uri, fType, cType, ex, props, true);
  }

  /**
   * Constructor to store and validate all the arguments in this instance's fields.
   *
   * @param uri value to store; null converted to empty String
   * @param _fType value to store; null converted to FileType.UNKNOWN
   * @param _cType value to store; null converted to ContentType.UNKNOWN
   * @param ex value to store; null for no exception
   * @param figureOutType if true, let constructor "figure out" what kind of file the URI is pointing to
   */
  public UriInfo(String uri, FileType _fType, ContentType _cType, Throwable ex, Map<UriInfoKey, Object> props,
      boolean figureOutType)
  {
    // A null uri is stored as an empty string, so equals, hashCode and toString can use this field
    // without a null check.
    this.uri = StringUtil.makeSafe(uri);

    FileType fType = _fType != null ? _fType : FileType.UNKNOWN;

    // Can't trust the argument if the FileType is UNKNOWN
    if (fType.isUnknown() && figureOutType)
    {
      if (ex == null)
      {
        Exception exception = null;

        if (!StringUtil.isEmpty(uri))
        {
          try
          {
            // We need to create a temporary UriInfo to pass to staticGetResourceType

            fType = ResourceFactory.staticGetResourceType(
                new UriInfo(uri, fType, _cType, ex, props, false));
          }
          catch (IOException ioex)
          {
            fType = FileType.UNKNOWN;
            exception = ioex;
          }
        }

        this.fType = fType;
        this.error = exception;
      }
      else
      {
        // An error handed in by the caller wins over type detection; the file is not probed and
        // the type stays UNKNOWN.
        this.fType = fType;
        this.error = ex;
      }
    }
    else
    {
      this.fType = fType;
      this.error = ex;
    }

    this.cType = _cType != null ? _cType : ContentType.UNKNOWN;

    if (props != null && !props.isEmpty())
    {
      for (Map.Entry<UriInfoKey, Object> entry : props.entrySet())
      {
        UriInfoKey key = entry.getKey();

        if (key == null)
        {
          throw new IllegalArgumentException("Null key in props " + props);
        }
      }

      // The map is copied, so later changes to the caller's map do not reach this instance; a null
      // key is rejected before copying.
      this.props = new EnumMap<>(props);
      this.umProps = Collections.unmodifiableMap(this.props);
    }
    else
    {
      // An empty or null map leaves both fields null; property() and properties() then return
      // defaults or an empty map.
      this.props = null;
      this.umProps = null;
    }
  }

  /**
   * Constructor to store and validate all the arguments in this instance's fields.
   *
   * @param uri value to store; null converted to empty String
   * @param fType value to store; null converted to FileType.UNKNOWN
   * @param props optional set of extra field values to be stored, e.g. user name, authentication tokens, etc.
   */
  public UriInfo(String uri, FileType fType, Map<UriInfoKey, Object> props)
  {
    this(uri, fType, ContentType.UNKNOWN, null, props);
  }

  /**
   * Clone constructor.
   */
  public UriInfo(UriInfo other)
  {
    this(other.uri, other.fType, other.cType, other.error, other.props);
  }

  public String accountId()
  {
    return (String)property(UriInfoKey.ACCOUNT_ID, "");
  }

  /**
   * Allow or disallow secure access for our URI through the trusted paths manager.
   *
   * @param on if true, allow secure access; if false, disable secure access
   * @return the result reported by the trusted paths manager
   * @throws IOException if any error occurs updating the trusted paths
   */
  public boolean allowSecureAccess(boolean on) throws IOException
  {
    return App.instance().trustedPathsBoss().allowSecureAccess(uri(), on);
  }

  public String authToken()
  {
    return (String)property(UriInfoKey.AUTH_TOKEN, "");
  }

  public String bookmark()
  {
    return (String)property(UriInfoKey.BOOKMARK, "");
  }

  public byte[] bookmarkAsBytes()
  {
    return Base64.decodeBase64(bookmark());
  }

  public UriInfo cloneUpdateContentType(ContentType cType)
  {
    if (this.cType != cType)
    {
      // A new content type also resets the file type to the one its document type declares, and
      // detection is not rerun.
      FileType fType = DocType.fromJson(cType.docTypeKey()).fileType();
      return new UriInfo(uri, fType, cType, error, props, false);
    }
    return this;
  }

  public UriInfo cloneUpdateEncoding(TextEncoding encoding)
  {
    if (ObjectUtil.areEqual(encoding, textEncoding()))
    {
      return this;
    }

    final Map<UriInfoKey, Object> props = new EnumMap<>(UriInfoKey.class);

    if (this.props != null && !this.props.isEmpty())
    {
      props.putAll(this.props);
    }

    // A null encoding removes both charset and BOM, so textEncoding() becomes null.
    if (encoding == null)
    {
      props.remove(UriInfoKey.ENCODING);
      props.remove(UriInfoKey.BOM);
    }
    else
    {
      props.put(UriInfoKey.ENCODING, encoding.charset());
      BomHeader bomHeader = encoding.bom();

      if (bomHeader != null)
      {
        props.put(UriInfoKey.BOM, bomHeader);
      }
      else
      {
        props.remove(UriInfoKey.BOM);
      }
      // Setting an encoding stores a null locale; property() treats null as missing, so locale()
      // then returns null.
      props.put(UriInfoKey.LOCALE, null);
    }

    return new UriInfo(uri, fType, cType, error, props, false);
  }

  /**
   * Returns a cloned UriInfo instance if {@code t} is different from the current error. Setting an error clears the
   * file type; clearing the error clears the content type.
   * @param t a Throwable or null
   * @return a clone if {@code t} is different from current setting or 'this' if the same
   */
  public UriInfo cloneUpdateError(Throwable t)
  {
    if (error == t)
    {
      return this;
    }

    // Setting an error drops the file type to UNKNOWN; clearing it resets the content type to
    // UNKNOWN.
    return new UriInfo(uri, t != null ? FileType.UNKNOWN : fType, t != null ? cType : ContentType.UNKNOWN,
        t, props, false);
  }

  public UriInfo cloneUpdateFileType(FileType fType)
  {
    // An unknown file type also clears the content type, since fileType() would otherwise
    // recompute a type from it.
    ContentType _cType = fType.isUnknown() ? ContentType.UNKNOWN : this.cType;
    return new UriInfo(uri, fType, _cType, error, props, false);
  }

  public UriInfo cloneUpdateLineEnding(String ending)
  {
    if (ObjectUtil.areEqual(ending, lineEnding()))
    {
      return this;
    }

    final Map<UriInfoKey, Object> props = new EnumMap<>(UriInfoKey.class);

    if (this.props != null && !this.props.isEmpty())
    {
      props.putAll(this.props);
    }

    if (StringUtil.isEmpty(ending))
    {
      props.remove(UriInfoKey.LINE_ENDING);
    }
    else
    {
      props.put(UriInfoKey.LINE_ENDING, ending);
    }

    return new UriInfo(uri, fType, cType, error, props, false);
  }

  public UriInfo cloneUpdateLocale(Locale locale)
  {
    // The charset is looked up before the equality check, so it is computed even when the locale
    // has not changed.
    String charset = "";
    if (locale != null)
    {
      charset = EncodingUtil.getEncoding(locale);
    }

    if (ObjectUtil.areEqual(locale, locale()))
    {
      return this;
    }

    final Map<UriInfoKey, Object> props = new EnumMap<>(UriInfoKey.class);

    if (this.props != null && !this.props.isEmpty())
    {
      props.putAll(this.props);
    }

    if (locale == null)
    {
      props.remove(UriInfoKey.LOCALE);
    }
    else
    {
      // A locale replaces the charset with its own and drops the BOM, because textEncoding()
      // prefers a BOM over the charset.
      props.put(UriInfoKey.LOCALE, locale);
      props.put(UriInfoKey.ENCODING, charset);
      props.remove(UriInfoKey.BOM);
    }

    return new UriInfo(uri, fType, cType, error, props, false);
  }

  public UriInfo cloneUpdateProperties(Map<UriInfoKey, Object> props)
  {
    // With no current properties the given map is used as it is; a null argument leaves the clone
    // with none.
    if (this.props == null || this.props.isEmpty())
    {
      return new UriInfo(uri, fType, cType, error, props, false);
    }
    final EnumMap<UriInfoKey, Object> _props = new EnumMap<>(UriInfoKey.class);

    if (this.props != null && !this.props.isEmpty())
    {
      _props.putAll(this.props);
    }

    // New values overwrite existing ones with the same key; keys not in the argument are kept.
    _props.putAll(props);

    return new UriInfo(uri, fType, cType, error, _props, false);
  }

  public UriInfo cloneRemoveProperty(UriInfoKey key)
  {
    // Returns this instance when the key is absent, so callers may compare references to see if
    // anything changed.
    if (this.props != null && this.props.containsKey(key))
    {
      Map<UriInfoKey, Object> _props = new EnumMap<>(this.props);
      _props.remove(key);
      return new UriInfo(uri, fType, cType, error, _props, false);
    }
    return this;
  }

  public UriInfo cloneUpdateSnapshotPath(String path)
  {
    if (ObjectUtil.areEqual(path, snapshotPath()))
    {
      return this;
    }

    final Map<UriInfoKey, Object> props = new EnumMap<>(UriInfoKey.class);

    if (this.props != null && !this.props.isEmpty())
    {
      props.putAll(this.props);
    }

    if (StringUtil.isEmpty(path))
    {
      props.remove(UriInfoKey.SNAPSHOT_PATH);
    }
    else
    {
      props.put(UriInfoKey.SNAPSHOT_PATH, path);
    }

    return new UriInfo(uri, fType, cType, error, props, false);
  }

  public UriInfo cloneUpdateSnapshotTrees(Map<Role, StructFileInfo> trees)
  {
    if (ObjectUtil.areEqual(trees, snapshotTrees()))
    {
      return this;
    }

    final Map<UriInfoKey, Object> props = new EnumMap<>(UriInfoKey.class);

    if (this.props != null && !this.props.isEmpty())
    {
      props.putAll(this.props);
    }

    if (trees == null || trees.isEmpty())
    {
      props.remove(UriInfoKey.SNAPSHOT_TREE);
    }
    else
    {
      props.put(UriInfoKey.SNAPSHOT_TREE, trees);
    }

    return new UriInfo(uri, fType, cType, error, props, false);
  }

  public UriInfo cloneUpdateTitle(String title)
  {
    if (ObjectUtil.areEqual(title, title()))
    {
      return this;
    }

    final Map<UriInfoKey, Object> props = new EnumMap<>(UriInfoKey.class);

    if (this.props != null && !this.props.isEmpty())
    {
      props.putAll(this.props);
    }

    // A null title is stored, but property() reads it back as missing, so title() returns the
    // empty string.
    props.put(UriInfoKey.TITLE, title);

    return new UriInfo(uri, fType, cType, error, props, false);
  }

  /**
   * Returns a cloned UriInfo instance with {@code uri}; the error is kept only if the URI is unchanged and
   * {@code forceClearEx} is false.
   * @return a clone with the new URI
   */
  public UriInfo cloneUpdateUri(String uri, boolean forceClearEx)
  {
    final Throwable t;

    // The error is kept only when the URI text is identical and clearing was not forced, since an
    // error belongs to the URI it came from.
    if (forceClearEx || !this.uri.equals(uri))
    {
      t = null;
    }
    else
    {
      t = error;
    }
    // The file type is carried over, not detected again for the new URI.
    return new UriInfo(uri, fType, cType, t, props, false);
  }

  public ContentType contentType()
  {
    return cType;
  }

  public String displayUri()
  {
    return (String)property(UriInfoKey.DISPLAY_URI, uri());
  }

  public String email()
  {
    return (String)property(UriInfoKey.EMAIL, "");
  }

  public TextEncoding textEncoding()
  {
    // A BOM takes precedence over the charset; with neither, the encoding is null.
    BomHeader bom = (BomHeader)property(UriInfoKey.BOM, null);

    if (bom != null)
    {
      return TextEncoding.fromBomHeader(bom);
    }

    String charset = (String)property(UriInfoKey.ENCODING, null);

    if (!StringUtil.isEmpty(charset))
    {
      return TextEncoding.fromCharset(charset);
    }

    return null;
  }

  /**
   * Return whether this instance is equal to {@code o}, which is only true if {@code o} is a UriInfo instance with the
   * same URI; empty and hint URIs count as equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if (!(o instanceof UriInfo))
    {
      return false;
    }
    final UriInfo other = (UriInfo)o;

    // Empty and hint URIs are both folded to null, so any two placeholder documents compare equal,
    // for example two untitled documents with different numbers.
    String thisUri = this.uri;
    if (isHintUri(thisUri) || thisUri.length() == 0)
    {
      thisUri = null;
    }
    String otherUri = other.uri;
    if (isHintUri(otherUri) || otherUri.length() == 0)
    {
      otherUri = null;
    }
    return ObjectUtil.areEqual(thisUri, otherUri);
  }

  /**
   * @return any outstanding error for this object
   */
  public Throwable error()
  {
    return error;
  }

  /**
   * @return the type of the target file
   */
  public FileType fileType()
  {
    // A known content type decides the file type
    if (!cType.isUnknown())
    {
      return DocType.fromJson(cType.docTypeKey()).fileType();
    }
    return this.fType;
  }

  /**
   * Returns true if the URI string represents an archive; false otherwise. We check the content type
   * and then the extension.
   * @return true if the URI string represents an archive; false otherwise
   */
  public boolean hasArchiveUri()
  {
    final boolean archive;

    // The content type is checked first; only an unknown or non-archive type falls back to the
    // file extension.
    if (contentType().isArchive())
    {
      archive = true;
    }
    else
    {
      archive = VfsUtil.hasArchiveExtension(uri());
    }
    return archive;
  }

  /**
   * @return true if we are aware an exception has occurred; false otherwise
   */
  public boolean hasError()
  {
    return (error != null);
  }

  /**
   * Return {@code uri.hashCode()}, or 0 for an empty or hint URI.
   */
  @Override
  public int hashCode()
  {
    // Empty and hint URIs are equal under equals, so they all share one hash code.
    if (isEmpty())
    {
      return 0;
    }
    return this.uri.hashCode();
  }

  /**
   * Return true if the URI in this class is a placeholder hint: the untitled document name followed by digits,
   * or a file type name, optionally prefixed by a role name.
   * @return true if the URI in this class is a hint URI
   */
  public boolean hasHintUri()
  {
    return isHintUri(this.uri);
  }

  /**
   * Return whether the uri field is empty or the uri is a hint URI, which amounts to the same thing.
   * @return true if the uri doesn't really point to a document's file
   */
  public boolean isEmpty()
  {
    // Empty and hint URIs both count as having no real file.
    if (StringUtil.isEmpty(this.uri) || hasHintUri())
    {
      return true;
    }
    return false;
  }

  /**
   * Convenience method to return the property {@link UriInfoKey#EXPLICIT_MODE} as a boolean.
   *
   * @return the property's value or the default value of true if the property is not found.
   */
  public boolean isExplicitMode()
  {
    // A value of another type under this key fails the cast with a ClassCastException.
    return (Boolean)property(UriInfoKey.EXPLICIT_MODE, Boolean.TRUE);
  }

  /**
   * Convenience method to return the property {@link UriInfoKey#PASSIVE_MODE} as a boolean.
   *
   * @return the property's value or the default value of true if the property is not found.
   */
  public boolean isPassiveMode()
  {
    return (Boolean)property(UriInfoKey.PASSIVE_MODE, Boolean.TRUE);
  }

  /**
   * Convenience method to return the property {@link UriInfoKey#USER_DIR_IS_ROOT} as a boolean.
   *
   * @return the property's value or the default value of true if the property is not found.
   */
  public boolean isUserDirRoot()
  {
    return (Boolean)property(UriInfoKey.USER_DIR_IS_ROOT, Boolean.TRUE);
  }

  public String lineEnding()
  {
    return (String)property(UriInfoKey.LINE_ENDING, "");
  }

  public Locale locale()
  {
    return (Locale)property(UriInfoKey.LOCALE, null);
  }

  /**
   * Convenience method to return the property {@link UriInfoKey#USERNAME} as a String. If the property is not found,
   * an empty string is returned.
   *
   * @return the property's value or an empty string if the property is not found.
   */
  public String username()
  {
    return (String)property(UriInfoKey.USERNAME, "");
  }

  public String password()
  {
    return (String)property(UriInfoKey.PASSWORD, "");
  }

  /**
   * Get the unmodifiable map of URI properties.
   * @return a map containing all the property names and values defined for a document URI or an empty
   * Map if the UriInfo instance wasn't constructed with any properties.
   */
  public Map<UriInfoKey, Object> properties()
  {
    if (umProps != null)
    {
      return umProps;
    }
    return Collections.emptyMap();
  }

  /**
   * Null values in the map count as missing and yield the default.
   */
  public synchronized Object property(UriInfoKey key, Object defValue)
  {
    if (props == null || props.isEmpty())
    {
      return defValue;
    }
    Object value = props.get(key);
    return value != null ? value : defValue;
  }

  public String snapshotPath()
  {
    return (String)property(UriInfoKey.SNAPSHOT_PATH, "");
  }

  @SuppressWarnings("unchecked")
  public Map<Role, StructFileInfo> snapshotTrees()
  {
    final Map<Role, StructFileInfo> trees = (Map<Role, StructFileInfo>)property(UriInfoKey.SNAPSHOT_TREE,
        Collections.emptyMap());
    // The default is an empty map, so the result is never null.
    return Collections.unmodifiableMap(trees);
  }

  public String sshKey()
  {
    return (String)property(UriInfoKey.SSH_KEY, "");
  }

  public String sshPassphrase()
  {
    return (String)property(UriInfoKey.SSH_PASSPHRASE, "");
  }

  /**
   * Convenience method to return the property {@link UriInfoKey#TITLE} as a String. If the property is not found, an
   * empty string is returned.
   *
   * @return the property's value or an empty string if the property is not found.
   */
  public String title()
  {
    return (String)property(UriInfoKey.TITLE, "");
  }

  /**
   * Write this instance in JSON to {@code jw}. The structure of our JSON has the following simple format:
   *
   * <code>
   *   {
   *     "uri" : "the url string",
   *     "dtp" : "the DocType key",
   *     "ps" : { "savable property key-value pairs" }
   *   }
   * </code>
   *
   * Note that no class or field names are serialized. Also note that the two key-value pairs "uri" : "value" and
   * "dtp" : "value" are always written.
   *
   * @param jw JsonWriter to write the contents of this {@code UriInfo}
   * @throws IOException if {@code jw} throws this exception
   */
  public synchronized void toJson(JsonWriter jw) throws IOException
  {
    jw.beginObject();
    jw.name("uri").value(this.uri());
    // The document type key comes from the content type, not the file type; an unknown content
    // type still writes its key.
    jw.name("dtp").value(this.cType.docTypeKey());
    jw.name("ps");
    writeProps(jw);
    jw.endObject();
  }

  /**
   * Return a description of this {@code UriInfo} instance.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    if (props != null && !props.isEmpty())
    {
      sb.append(" [");

      for (Map.Entry<UriInfoKey, Object> entry : props.entrySet())
      {
        sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(" ");
      }
      sb.append(']');
    }
    sb.append(" cType:").append(cType);

    if (error != null)
    {
      sb.append(" ex: ").append(error.getMessage());
    }
    return uri + sb.toString();
  }

  /**
   * Accessor method to get the {@code uri} field.
   *
   * @return the {@code uri} field
   */
  public String uri()
  {
    return uri;
  }

  /** Write the savable, non-null properties of this instance as a JSON object. */
  private synchronized void writeProps(JsonWriter jw) throws IOException
  {
    // The "ps" object is always written, empty when there are no properties.
    jw.beginObject();

    if (props != null && !props.isEmpty())
    {
      for (Map.Entry<UriInfoKey, Object> entry : props.entrySet())
      {
        UriInfoKey key = entry.getKey();
        Object value = entry.getValue();

        // Only savable keys with non-null values are written; the rest are left out of the JSON.
        if (key.isSavable() && value != null)
        {
          key.toJsonWriter(jw, value);
        }
      }
    }

    jw.endObject();
  }
}
