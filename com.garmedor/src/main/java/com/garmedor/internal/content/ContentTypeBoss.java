/*
 * Detects a file's content type and text encoding from its leading bytes, and keeps a
 * user-editable table of per-extension overrides. At construction the singleton builds a list of
 * ContentInfo signatures, moves child signatures under their parent types, and sizes the sample
 * buffer from them. detectType reads the sample and consults the override table first. It then
 * tries signature matching and finally encoding sniffing to choose between TEXT and UNKNOWN,
 * adjusting the result for non-primary callers. Overrides are added, changed or deleted through
 * replaceEntry, which saves state and notifies listeners, and are written to JSON with deletions
 * kept as markers.
 */
package com.garmedor.internal.content;

import com.garmedor.App;
import com.garmedor.ContentTypeEntry;
import com.garmedor.ContentTypeEntry.Change;
import com.garmedor.DocType;
import com.garmedor.Pre;
import com.garmedor.Relation;
import com.garmedor.StateBoss;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IContentTypeBoss;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.BomDetector;
import com.norvabex.io.BomHeader;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.IStreamProvider;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.TextEncoding;
import com.norvabex.util.Const;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.ListenerList;

/**
 * Provides easy access to the list of content types.
 */
public enum ContentTypeBoss implements IContentTypeBoss, IJsonState {

  /** The singleton instance. */
  INSTANCE;

  public static final String ENTRIES = "ENTRIES";

  /**
   * Extension overrides keyed by lower-case extension, each holding a DocType and a Change flag.
   * Entries flagged DELETED stay in the map as markers so toJson can persist the deletion, and
   * detect and userContentTypeEntries skip them. As a ConcurrentHashMap it rejects null keys and
   * values, so a lookup with a null extension throws NullPointerException.
   */
  private static final Map<String, ContentTypeEntry> ext2ctEntry = new ConcurrentHashMap<>();

  @SuppressWarnings("nls")
  private static final Logger LOG = LoggerFactory.getLogger( ContentTypeBoss.class );

  /** Open Office extensions are registered as office documents by default. */
  @SuppressWarnings("nls")
  private static final String[] OPEN_OFFICE_EXTENSIONS = { "odt", "ott",
                                                                "sxw", "stw",
                                                                "ods", "ots",
                                                                "odp", "otp" };

  /* use 4KB as default min array length. Content types which require more
   * length are examined for the maximum magic number length. */
  private static final int PLAIN_TEXT_MIN_BYTE_COUNT = 4096;

  /**
   * Copies the varargs into a new mutable list sized to the argument count. Called with no
   * arguments it returns an empty list, which the container entries below use to get no extensions
   * of their own.
   */
  public static List<String> createExtensions( final String... extensions ) {
    List<String> exts = new ArrayList<>( extensions.length );
    for( String extension : extensions ) {
      exts.add( extension );
    }
    return exts;
  }

  /**
   * Builds a one-element signature list anchored at offset 0. Char arguments such as 'B' widen to
   * their int code, so createMagicNumbers('B', 'Z') and createMagicNumbers(66, 90) give the same
   * pattern.
   */
  public static List<MagicNumber> createMagicNumbers( final int... ints ) {
    return createMagicNumbers( ints, 0 );
  }

  /**
   * Wraps the values and offset in a single MagicNumber. The offset lets a pattern sit later in
   * the file, as with the four-character brands checked at offset 8 below.
   */
  public static List<MagicNumber> createMagicNumbers( final int[] ints,
                                                      final int offset )
  {
    List<MagicNumber> mNumbers = new ArrayList<>( 1 );
    mNumbers.add( new MagicNumber( ints, offset ) );
    return mNumbers;
  }

  public static List<MagicNumber> createMagicNumbers( final String string ) {
    return createMagicNumbers( string, 0 );
  }

  /**
   * Encodes the pattern as UTF-8, so an ASCII string like "PK" yields one byte per character. If
   * the encoding lookup failed, the error would be logged and an empty list returned, leaving the
   * ContentInfo without a byte signature.
   */
  @SuppressWarnings("nls")
  public static List<MagicNumber> createMagicNumbers( final String string,
                                                      final int offset )
  {
    List<MagicNumber> mNumbers = new ArrayList<>( 1 );
    try {
      byte[] data = string.getBytes( "UTF-8" );
      mNumbers.add( new MagicNumber( data, offset ) );
    } catch( UnsupportedEncodingException ex ) {
      /* Should never happen as "UTF-8" is always supported */
      LOG.error( null, ex );
    }
    return mNumbers;
  }

  /**
   * Returns one MagicString per argument and, as a side effect, appends each string's UTF-8 bytes
   * as a MagicNumber at offset 0 to the caller's mNumbers list. All arguments are evaluated before
   * the ContentInfo constructor runs, so an entry that passes the same mgNumbers list alongside
   * this call receives it already filled.
   */
  public static List<MagicString> createMagicStrings( final List<MagicNumber> mNumbers,
                                                      final String... strings )
  {
    List<MagicString> mStrings = new ArrayList<>();
    for( String string : strings ) {
      mStrings.add( new MagicString( string.toCharArray() ) );
      try {
        byte[] data = string.getBytes( "UTF-8" );
        /* Remove BOM, if specified */
        byte[] bom = BomDetector.findMatchingBOM( data );
        if( bom != null ) {
          int oldLength = data.length;
          int newLength = oldLength - bom.length;
          byte[] dataTmp = new byte[ newLength ];
          System.arraycopy( data, bom.length, dataTmp, 0, newLength );
          data = dataTmp;
        }
        mNumbers.add( new MagicNumber( data, 0 ) );
      } catch( UnsupportedEncodingException e ) {
        /* Should never happen as "UTF-8" is always supported */
        LOG.error( null, e );
      }
    }
    return mStrings;
  }

  /**
   * Registered IChangeListener instances, notified by fireChanged after a replaceEntry call that
   * notifies.
   */
  private final ListenerList listeners = new ListenerList();

  /** Used while searching for magic numbers in the file array.
   * Determined in <code>determineMinArrayLength()</code> */
  private int minByteCount;

  /**
   * Strict UTF-8 decoder shared by detectEncoding and hasNonUtf8Chars. A decoder from newDecoder()
   * reports malformed input by default, so decode throws CharacterCodingException instead of
   * substituting characters, and that exception is the signal both methods test.
   */
  private final CharsetDecoder utf8Decoder;

  /* 100 MB */
  private static long TEXT_COMPARE_MAX_FILE_SIZE = 104857600L;

  static {
    // Seeds the override table with the Open Office extensions as OFFICE entries flagged ADDED,
    // the same defaults that restoreDefaults recreates. detect therefore reports these extensions
    // by their DocType before any byte sniffing.
    String[] openOfficeArray = OPEN_OFFICE_EXTENSIONS;
    for( final String ext : openOfficeArray ) {
      ext2ctEntry.put( ext, new ContentTypeEntry( ext,
                                                  DocType.OFFICE,
                                                  "",
                                                  Change.ADDED ) );
    }
  }

  {
    // Instance initializers run before the constructor body, so the decoder exists before the
    // detection setup starts.
    utf8Decoder = Charset.forName( "UTF-8" ) //$NON-NLS-1$
                          .newDecoder();
  }

  /**
   * Top-level signature list, searched in order by detect. After registerUsingTypes has run it
   * holds only entries without a parent type; child entries live in their parent's usingTypes
   * list.
   */
  private ArrayList<ContentInfo> ctInfos;

  /**
   * Initializes the list of known content types.
   */
  private ContentTypeBoss() {
    // INSTANCE is created before the enum's non-constant static fields, such as ext2ctEntry and
    // LOG, are initialized, so code reached from here can rely only on instance state and
    // compile-time constants like PLAIN_TEXT_MIN_BYTE_COUNT. The three steps depend on their
    // order: the list must exist before children are moved under parents, and the buffer size is
    // computed from the resulting top-level list.
    initializeContentTypes();
    registerUsingTypes();
    determineMinArrayLength();
  }

  @Override
  public void addEntry( final ContentTypeEntry entry ) {
    // A null entry is rejected here. With no old entry, replaceEntry stores a new entry flagged
    // ADDED, overwriting any entry already kept for that extension, then saves state and notifies
    // listeners.
    if( entry == null ) {
      throw new NullPointerException( "entry" ); //$NON-NLS-1$
    }
    replaceEntry( null, entry );
  }

  @Override
  public void addListener( final IChangeListener listener ) {
    if( listener == null ) {
      throw new NullPointerException( "listener" ); //$NON-NLS-1$
    }
    // ListenerList ignores a listener that is already registered, so adding one twice still yields
    // a single notification per change.
    listeners.add( listener );
  }

  /**
   * Detects for the given file array the content type.
   * If the cType of the file cannot be detected by magic number, the bytes
   * are checked for text content.
   *
   * @param bytes        A byte array that contains the first bytes of the file
   *                     starting at position 0 (at least the first 4K or 4096
   *                     bytes).
   * @param extension    The extension of the file in lower case
   * @param useExtension Currently not evaluated
   *
   * @return the detected cType type. {@link ContentType#UNKNOWN} if no cType
   *         could be found.
   */
  private ContentType detect( final byte[] bytes,
                              final String extension,
                              final boolean useExtension )
  {
    // A user override for the extension decides first, unless it is a DELETED marker. With the
    // default table, for example, an "odt" file gets DocType.OFFICE's content type whatever its
    // bytes contain.
    if( !StringUtil.isEmpty( extension ) ) {
      ContentTypeEntry ctEntry = ext2ctEntry.get( extension );
      if( ctEntry != null && ctEntry.changed() != Change.DELETED ) {
        return ctEntry.docType().contentType();
      }
    }
    // The signature search returns null rather than UNKNOWN when nothing matches, and that null is
    // what lets the text fallback below run.
    ContentType cType = detect( bytes, extension, false, ctInfos );

    // Only an unrefined ZIP reaches this branch, because a child type found by the search is
    // returned instead of ARCHIVE_ZIP.
    if( cType == ContentType.ARCHIVE_ZIP ) {
      /* If the ZIP sniffer detected a ZIP container, we would like to
       * return the more general archive type */
      return ContentType.ARCHIVE;
    } else if( cType != null ) {
      return cType;
    }

    /* If the magic number search didn't return anything, we scan
     * the file for a BomType. */
    BomHeader bomHeader = null;
    TextEncoding encoding = null;
    String string = null;

    if( bytes != null ) {
      // bytes is non-empty here when called from detectType, which returns early on an empty read,
      // so the assertion in detectEncoding holds.
      encoding = detectEncoding( bytes );
      if( encoding != null ) {
        bomHeader = encoding.bom();
      }

      /* Check for BomType and read offset */
      int bomLength = ( bomHeader == null ) ? 0 : bomHeader.length();

      /* create a byte array that contains the sampled bytes
       * without the BomType part */
      byte[] ctBytes = bytes;
      // Example: 4096 bytes with a 3-byte BOM leave 4093, which is trimmed to 4092 and copied from
      // offset 3. The trimming applies to every BOM length greater than zero.
      if( bomLength > 0 ) {
        int ctLength = bytes.length - bomLength;
        /* Content needs an even length */
        if( ( ctLength & 1 ) == 1 ) {
          ctLength--;
        }
        ctBytes = new byte[ ctLength ];
        System.arraycopy( bytes, bomLength, ctBytes, 0, ctLength );
      }

      /* encoding could be null, if sniffing with ICU4J fails. */
      try {
        if( encoding != null ) {
          // encoding.charset() is a charset name, which is why this constructor can throw
          // UnsupportedEncodingException; that case is logged and string stays null.
          string = new String( ctBytes, encoding.charset() );
        }
      } catch( UnsupportedEncodingException ex ) {
        if( LOG.isInfoEnabled() ) {
          String message = "UnsupportedEncodingException: " //$NON-NLS-1$
                           + "Couldn't create string from bytes using " //$NON-NLS-1$
                           + encoding
                           + " charset " //$NON-NLS-1$
                           + ex.getMessage();
          LOG.info( message );
        }
      }
    }
    // Decision order: a non-empty decoded string means TEXT. Otherwise a BOM with a known encoding
    // is tested by strictly decoding the whole sample, BOM included. Otherwise a BOM-less sample
    // is TEXT when it is valid UTF-8 or readable ASCII, and anything else is UNKNOWN.
    if( !StringUtil.isEmpty( string ) ) {
      return ContentType.TEXT;
    } else if( bomHeader != null && encoding != null ) {
      try {
        // A fresh decoder is strict by default like utf8Decoder, so one unmappable sequence lands
        // in the catch. The method then falls through to UNKNOWN, because the next check requires
        // that no BOM was found.
        final CharsetDecoder decoder
        = Charset.forName( encoding.charset() ).newDecoder();
        decoder.decode( ByteBuffer.wrap( bytes ) );
        return ContentType.TEXT;
      } catch( final CharacterCodingException ex ) {
        if( LOG.isInfoEnabled() ) {
          String message = "The CharsetDecoder found a symbol not present " //$NON-NLS-1$
                           + "in the specified charset" //$NON-NLS-1$
                           + encoding
                           + " charset: " //$NON-NLS-1$
                           + ex.getMessage();
          LOG.info( message );
        }
      }
    }

    // hasNonUtf8Chars returns false for a null or empty array, so such input passes this test and
    // yields TEXT.
    if( bomHeader == null
        && ( !hasNonUtf8Chars( bytes ) || isReadableAscii( bytes ) ) )
    {
      return ContentType.TEXT;

    }
    return ContentType.UNKNOWN;
  }

  /**
   * Recursive signature search: the first entry in list order whose bytes match wins, and its
   * usingTypes are then searched with useExtension true to refine it. Example: a file starting
   * with "PK" with extension "docx" matches ARCHIVE_ZIP. If none of that entry's children matches
   * the bytes, the child listing "docx" (OFFICE2007) is returned instead. At the top level
   * useExtension is false, so the extension lists of top-level entries are not consulted here.
   */
  private ContentType detect( final byte[] bytes,
                              final String extension,
                              final boolean useExtension,
                              final List<ContentInfo> ctInfos )
  {
    if( bytes != null ) {
      for( ContentInfo ctInfo : ctInfos ) {
        if( ctInfo.matches( bytes, extension ) ) {
          List<ContentInfo> usingTypes = ctInfo.usingTypes();

          /* Search the using types for a more specific match, falling back
           * to their extensions. */
          ContentType overrule = detect( bytes, extension, true, usingTypes );

          if( overrule != null ) {
            return overrule;
          }
          return ctInfo.type();
        }
      }
    }
    // Extension fallback, reached for child lists: the first entry in order whose extension list
    // contains the extension is chosen, and null means none does.
    if( useExtension ) {
      for( ContentInfo cInfo : ctInfos ) {
        if( cInfo.containsExtension( extension ) ) {
          return cInfo.type();
        }
      }
    }
    return null;
  }

  /**
   * Detect the encoding of a file.
   *
   * @param bytes The bytes of the file.
   * @return the encoding of the file.
   */
  private TextEncoding detectEncoding( byte[] bytes ) {
    // The assertion states the precondition. With assertions disabled, null or empty input skips
    // detection and returns null.
    assert bytes != null && bytes.length > 0;
    TextEncoding encoding = null;
    if( bytes != null && bytes.length > 0 ) {
      // A BOM decides the encoding outright; only BOM-less samples go through the UTF-8 and ICU
      // checks.
      BomHeader bomHeader = BomDetector.getBomHeader( bytes );
      if( bomHeader == null ) {
        String cs = null;
        try {
          // A sample that decodes as strict UTF-8 is taken as UTF-8 without consulting ICU, which
          // also covers pure ASCII input.
          utf8Decoder.decode( ByteBuffer.wrap( bytes ) );
          cs = "UTF-8"; //$NON-NLS-1$
        } catch( CharacterCodingException e ) {
          // ICU's CharsetDetector reports a confidence from 0 to 100. Guesses below 50 are
          // dropped, leaving cs null, so the method returns a null encoding rather than a weak
          // guess.
          CharsetDetector detector = new CharsetDetector();
          detector.setText( bytes );
          CharsetMatch match = detector.detect();
          if( match != null ) {
            final int confidence = match.getConfidence();
            if( confidence >= 50 ) {
              cs = match.getName();
            }
            if( LOG.isInfoEnabled() ) {
              LOG.info( "charset: " + cs + "   confidence: " //$NON-NLS-1$ //$NON-NLS-2$
                        + match.getConfidence() );
            }
          }
        }
        // An empty or null name leaves encoding null, which detect treats as no encoding found.
        if( !StringUtil.isEmpty( cs ) ) {
          encoding = TextEncoding.fromCharset( cs );
        }
      } else {
        encoding = TextEncoding.fromBomHeader( bomHeader );
      }
    }
    if( LOG.isInfoEnabled() ) {
      LOG.info( "Detect text encoding: " + encoding ); //$NON-NLS-1$
    }
    return encoding;
  }

  @Override
  public TextEncoding detectEncoding( final InputStream is, final long size )
                                                              throws IOException
  {
    // The sample bytes are consumed from the caller's stream. A size of 0 gives an empty array,
    // which trips the assertion in detectEncoding when assertions are enabled and otherwise yields
    // null.
    byte[] bytes = readFirstBytes( is, size );
    return detectEncoding( bytes );
  }

  /**
   * Detect the encoding of a file.
   *
   * @param resource The file resource.
   * @return the encoding of the file.
   */
  @Override
  public TextEncoding detectEncoding( final IResource resource )
                                                           throws IOException
  {
    // Resources that are not an IStreamProvider yield null. The stream is closed in finally even
    // when detection throws.
    TextEncoding result = null;
    if( resource instanceof IStreamProvider ) {
      IStreamProvider provider = ( IStreamProvider )resource;
      InputStream is = null;
      try {
        is = provider.createInputStream( false );
        result = detectEncoding( is, resource.getSize() );
      } finally {
        StreamUtil.closeSilently( is );
      }
    }
    return result;
  }

  @Override
  public ContentType detectType( final InputStream is,
                                 final String extension,
                                 final long size ) throws IOException
  {
    // Defaults to non-primary, so large text and images are reported as BINARY, unlike
    // detectType(IResource), which passes true.
    return detectType( is, extension, size, false );
  }

  @Override
  public ContentType detectType( final InputStream is,
                                 String extension,
                                 final long size,
                                 final boolean primary )
    throws IOException
  {
    // readFirstBytes throws NullPointerException for a null stream and IllegalArgumentException
    // for a size below -1; a size of -1 means unknown.
    byte[] bytes = readFirstBytes( is, size );
    if( bytes.length == 0 ) {
      return ContentType.UNKNOWN;
    }
    if( extension != null ) {
      // Locale.ROOT keeps the lowering independent of the default locale, so "JPG" and "jpg" reach
      // the override and signature lookups as the same string.
      extension = extension.toLowerCase( Locale.ROOT );
    }
    ContentType cType = detect( bytes, extension, false );
    if( cType.isUnknown() ) {
      cType = detect( bytes, extension, true );
    }
    if( !cType.isUnknown() ) {
      // NOTE: Autocompare files bigger than this size as binary only
      if( !primary && size > TEXT_COMPARE_MAX_FILE_SIZE && cType.isText( false ) )
      {
        cType = ContentType.BINARY;
      }
      // Autocompare treats images as binary
      if( !primary && cType.isImage() ) {
        return ContentType.BINARY;
      }
      return cType;
    }
    // Content still unknown after both passes is reported as BINARY, so UNKNOWN comes back only
    // for an empty read.
    return ContentType.BINARY;
  }

  @Override
  public ContentType detectType( final IResource resource )
                                                            throws IOException
  {
    // The single-argument form treats the resource as primary, so images and large text keep their
    // detected type.
    return detectType( resource, true );
  }

  @Override
  public ContentType detectType( final IResource resource, final boolean primary )
                                                            throws IOException
  {
    ContentType result;
    // A resource that cannot supply a stream is reported as FOLDER without reading. For a stream
    // provider the extension and size come from the resource, and the stream is closed in finally.
    if( resource instanceof IStreamProvider ) {
      InputStream is = ( ( IStreamProvider )resource ).createInputStream( false );
      try {
        result = detectType( is, resource.getExtension(),
                             resource.getSize(),
                             primary );
      } finally {
        StreamUtil.closeSilently( is );
      }
    } else {
      result = ContentType.FOLDER;
    }
    return result;
  }

  @Override
  public ContentType detectType( final Map<Role,UriInfo> uriInfos,
                                 FileType fType )
  {
    // first try to guess cType from the URI infos
    ContentType cType = UriInfoUtil.guessContentType( uriInfos );
    if( !cType.isUnknown() ) {
      return cType;
    }
    // next, check if the caller hasn't determined the file type already
    if( fType == null ) {
      fType = UriInfoUtil.guessFileType( uriInfos );
    }
    // for files, detect the content of the first non-empty role
    cType = ContentType.TEXT;
    if( fType != FileType.FOLDER ) {
      // Relation.roles(false) fixes the order in which roles are tried. The map must hold an entry
      // for each of these roles, because the result of get is dereferenced directly.
      Set<Role> roles = Relation.roles( false );
      for( Role role : roles ) {
        UriInfo uriInfo = uriInfos.get( role );
        if( !uriInfo.isEmpty() ) {
          try {
            ContentType newType = detectType( uriInfo );
            // The caller's map is updated with a copy carrying the detected type, so a later
            // detectType(UriInfo) on that copy returns it without reading again.
            uriInfos.put( role, uriInfo.cloneUpdateContentType( newType ) );
            return newType;
          } catch( IOException ex ) {
            // A read failure is recorded on that role's info, and the loop moves on to the next
            // role instead of failing the whole call.
            uriInfos.put( role, uriInfos.get( role )
                                    .cloneUpdateError( ex ) );
          }
        }
      }
    } else {
      cType = ContentType.FOLDER;
    }
    return cType;
  }

  @Override
  public ContentType detectType( final UriInfo uriInfo )
                                                            throws IOException
  {
    // A content type already stored on the info is returned without any I/O. Only an unknown one
    // leads to creating a resource and reading it as primary.
    ContentType cType = uriInfo.contentType();
    if( cType.isUnknown() ) {
      IResource resource = ResourceFactory.staticCreateResource( uriInfo,
                                                                 false,
                                                                 false );
      cType = detectType( resource );
    }
    return cType;
  }

  /**
   * Determine the minimum length of the byte array to scan a file.
   */
  private void determineMinArrayLength() {
    // Starts from 4096 and raises it to the largest need of any signature: each magic number's
    // minLength(), and 2*minLength()+2 bytes for each magic string. For example, a string with
    // minLength() 14 needs 30 bytes, well under the floor. This runs after registerUsingTypes, so
    // entries moved under a parent are not part of this scan.
    minByteCount = PLAIN_TEXT_MIN_BYTE_COUNT;
    for( ContentInfo description : ctInfos ) {
      List<MagicNumber> numbers = description.magicNumbers();
      for( MagicNumber number : numbers ) {
        minByteCount = Math.max( minByteCount, number.minLength() );
      }

      List<MagicString> strings = description.magicStrings();
      for( MagicString string : strings ) {
        int bytesNeededForStringWithMaxLength = 2 * string.minLength() + 2;
        minByteCount = Math.max( minByteCount,
                                 bytesNeededForStringWithMaxLength );
      }
    }
  }

  protected void fireChanged() {
    // getListeners returns an array snapshot, so a listener may add or remove listeners while
    // being notified without disturbing this loop. The cast holds because addListener is the only
    // place listeners are added.
    Object[] listeners = this.listeners.getListeners();
    for( Object element : listeners ) {
      ( ( IChangeListener )element ).changed();
    }
  }

  /**
   * restoreDefaults runs first, so the loaded state is the Open Office defaults plus the stored
   * entries, with nothing left over from before. Entries read here neither save state nor notify
   * listeners.
   */
  @Override
  public void fromJson( JsonReader jr ) throws IOException {
    /* The enclosing array is optional. */
    restoreDefaults();
    if( jr.peek() == JsonToken.BEGIN_ARRAY ) {
      jr.beginArray();
    }
    while( jr.hasNext() ) {
      readEntry( jr );
    }
    // The end token is consumed only when it is present, matching the optional opening bracket;
    // toJson itself always writes the array.
    if( jr.peek() == JsonToken.END_ARRAY ) {
      jr.endArray();
    }
  }

  @Override
  public int getBOMLength( final InputStream is, final long size ) {
    // A zero size returns without reading. Otherwise the leading bytes are consumed from the
    // caller's stream, and a read error is logged and reported as a BOM length of 0.
    if( size == 0 ) {
      return 0;
    }
    byte[] bom = null;
    try {
      byte[] bytes = readFirstBytes( is, size );
      bom = BomDetector.findMatchingBOM( bytes );
    } catch( IOException ex ) {
      LOG.error( "Cannot get BOM length", ex ); //$NON-NLS-1$
    }

    // Example: a sample that begins with a 3-byte BOM gives 3; no BOM, or a failed read, gives 0.
    return bom != null ? bom.length : 0;
  }

  /**
   * Returns the extension list of the first entry with this type, searched in list order.
   * IMAGE_TIFF has four entries, so only the first one's list is returned. No copy is made here,
   * and null means no entry has the type.
   */
  public List<String> getExtensionsFor( final ContentType cType ) {
    return getExtensionsFor( cType, ctInfos );
  }

  private List<String> getExtensionsFor( final ContentType cType,
                                         final List<ContentInfo> ctInfos )
  {
    List<String> result = null;
    assert cType != null;
    // Depth-first: when a top-level entry has another type, its usingTypes are searched before the
    // next top-level entry, which is how child types such as OFFICE2007 are found under
    // ARCHIVE_ZIP.
    for( ContentInfo ctInfo : ctInfos ) {
      if( ctInfo.type() == cType ) {
        return ctInfo.extensions();
      } else {
        result = getExtensionsFor( cType, ctInfo.usingTypes() );
        if( result != null ) {
          return result;
        }
      }
    }
    return result;
  }

  private boolean hasNonUtf8Chars( final byte[] bytes ) {
    // Null or empty input counts as clean. Otherwise strict decoding of the whole sample decides,
    // so one malformed sequence anywhere makes this true.
    if( bytes == null || bytes.length == 0 ) {
      return false;
    }
    try {
      utf8Decoder.decode( ByteBuffer.wrap( bytes ) );
      return false;
    } catch( final CharacterCodingException ex ) {
      return true;
    }
  }

  /**
   * Initializes the list of content infos.
   */
  private void initializeContentTypes() {

    // List order is detection priority: detect returns the first entry whose signature matches.
    // JPEG's three-byte signature is therefore tried before the JPEG2000 entry, whose two bytes
    // are a prefix of it. Likewise WebM and MKV share the same four bytes, and WebM is listed
    // first.
    ctInfos = new ArrayList<>();

    // ### Archive #########################################################

    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_ZIP,
                                  createExtensions( "zip", "jar", "war", "ear", "air" ), //$NON-NLS-1$
                                  createMagicNumbers( "PK" ) ) ); //$NON-NLS-1$

    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_GZ,
                                  createExtensions( "gz", "tgz" ), //$NON-NLS-1$
                                  createMagicNumbers( 31, 139, 8 ) ) );

    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_BZ2,
                                  createExtensions( "bz2", "tbz2" ), //$NON-NLS-1$
                                  createMagicNumbers( 'B', 'Z', 'h', '9', '1' ) ) );

    // Offset 257 places the "ustar" bytes well inside the file; the 4096-byte sample covers that
    // range.
    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_TAR,
                                  createExtensions( "tar" ), //$NON-NLS-1$
                                  createMagicNumbers( "ustar", 257 ) ) ); //$NON-NLS-1$

    // ### HTML ###########################################################

    List<MagicNumber> mgNumbers = new ArrayList<>();
    // mgNumbers goes in empty and is filled by createMagicStrings with the UTF-8 bytes of each tag
    // string, so HTML gets both string and byte signatures. HTML is listed before XML, so a sample
    // is tried against these strings first.
    ctInfos.add( new ContentInfo( ContentType.TEXT_HTML,
                                  createExtensions( "html", //$NON-NLS-1$
                                                    "htm", //$NON-NLS-1$
                                                    "htc", //$NON-NLS-1$
                                                    "shtml", //$NON-NLS-1$
                                                    "jsp", //$NON-NLS-1$
                                                    "jspf", //$NON-NLS-1$
                                                    "php", //$NON-NLS-1$
                                                    "asp", //$NON-NLS-1$
                                                    "xhtml" ), //$NON-NLS-1$
                                  mgNumbers,
                                  createMagicStrings( mgNumbers, "<html", "<head", //$NON-NLS-1$
                                                      "<body", "<!doctype html", //$NON-NLS-1$
                                                      "<!", "<title", "<h1" ), //$NON-NLS-1$
                                  null, // without parent
                                  true,
                                  false ) );

    // ### XML ##########################################################################

    mgNumbers = new ArrayList<>();

    // mgNumbers is replaced with a fresh list before each reuse, so this entry does not inherit
    // the HTML byte patterns that createMagicStrings appended to the previous list.
    ctInfos.add( new ContentInfo( ContentType.TEXT_XML,
                                  createExtensions( "xml", "xsl", "xslt", "wml", "svg" ), //$NON-NLS-1$
                                  mgNumbers,
                                  createMagicStrings( mgNumbers, "<?xml" ) ) ); //$NON-NLS-1$

    // ### Microsoft Office ##############################################################
    ctInfos.add( new ContentInfo( ContentType.OFFICE,
                                  createExtensions( "doc", "dot", "xls", "xlt", "ppt", "pot" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xD0,
                                                      0xCF,
                                                      0x11,
                                                      0xE0,
                                                      0xA1,
                                                      0xB1,
                                                      0x1A,
                                                      0xE1,
                                                      0x00,
                                                      0x00,
                                                      0x00,
                                                      0x00,
                                                      0x00,
                                                      0x00,
                                                      0x00,
                                                      0x00 ),
                                  Collections.<MagicString>emptyList(),
                                  null, // without parent
                                  false, // no plain text
                                  true ) // enable only if it is in the extension list
                   .confirmExtensions( createExtensions( "doc", "dot", "xls", "xlt", "ppt", "pot",
                                                         "pps", "docx", "docm", "dotx",
                                                         "dotm", "xlsx", "xlsm",
                                                         "xltx", "xltm", "xlsb",
                                                         "pptx", "pptm", "potx",
                                                         "potm", "ppsx", "ppsm" ) ) );

    // cType office2007
    ctInfos.add( new ContentInfo( ContentType.OFFICE2007,
                                  createExtensions( "docx", //$NON-NLS-1$
                                                    "docm", //$NON-NLS-1$
                                                    "dotx", //$NON-NLS-1$
                                                    "dotm", //$NON-NLS-1$
                                                    "xlsx", //$NON-NLS-1$
                                                    "xlsm", //$NON-NLS-1$
                                                    "xltx", //$NON-NLS-1$
                                                    "xltm", //$NON-NLS-1$
                                                    "xlsb", //$NON-NLS-1$
                                                    "pptx", //$NON-NLS-1$
                                                    "pptm", //$NON-NLS-1$
                                                    "potx", //$NON-NLS-1$
                                                    "potm", //$NON-NLS-1$
                                                    "ppsx", //$NON-NLS-1$
                                                    "ppsm" ), //$NON-NLS-1$
                                  ContentType.ARCHIVE_ZIP ) );

    // ### PNG ##############################################################

    ctInfos.add( new ContentInfo( ContentType.IMAGE_PNG,
                                  createExtensions( "png" ), //$NON-NLS-1$
                                  createMagicNumbers( 137, 80, 78, 71, 13, 10, 26 ) ) );

    // ### BMP ##############################################################

    ctInfos.add( new ContentInfo( ContentType.IMAGE_BMP,
                                  createExtensions( "bmp" ), //$NON-NLS-1$
                                  createMagicNumbers( "BM" ) ) ); //$NON-NLS-1$

    // ### GIF ##############################################################

    ctInfos.add( new ContentInfo( ContentType.IMAGE_GIF,
                                  createExtensions( "gif" ), //$NON-NLS-1$
                                  createMagicNumbers( "GIF8" ) ) ); //$NON-NLS-1$

    // ### JPEG #############################################################

    ctInfos.add( new ContentInfo( ContentType.IMAGE_JPEG,
                                  createExtensions( "jpg", "jpeg", "jpe", "jif", "jfif", "jfi" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xFF, 0xD8, 0xFF ) ) );

    // ### JPEG2000 ######################
    ctInfos.add( new ContentInfo( ContentType.IMAGE_J2K,
                                  createExtensions( "jpg", "jp2", "j2k", "jpf", "jpx", "jpm", "mj2" ),//$NON-NLS-1$
                                  createMagicNumbers( new int[] { 0xFF, 0xD8 } ) ) );

    // ### TIFF #############################################################

    // TIFF "I I"
    ctInfos.add( new ContentInfo( ContentType.IMAGE_TIFF,
                                  createExtensions( "tif", "tiff" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x49, 0x20, 0x49 ) ) );

    // TIFF II LE
    ctInfos.add( new ContentInfo( ContentType.IMAGE_TIFF,
                                  createExtensions( "tif", "tiff" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x49, 0x49, 0x2A, 0x00 ) ) );

    // TIFF MM BE
    ctInfos.add( new ContentInfo( ContentType.IMAGE_TIFF,
                                  createExtensions( "tif", "tiff" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x4D, 0x4D, 0x00, 0x2A ) ) );

    // BigTIFF MM BE
    ctInfos.add( new ContentInfo( ContentType.IMAGE_TIFF,
                                  createExtensions( "tif", "tiff" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x4D, 0x4D, 0x00, 0x2B ) ) );

    // ### ICO ##############################################################

    ctInfos.add( new ContentInfo( ContentType.IMAGE_ICO,
                                  createExtensions( "ico" ), //$NON-NLS-1$
                                  createMagicNumbers( 0, 0, 1, 0 ) ) );

    // ### PSD ##############################################################

    ctInfos.add( new ContentInfo( ContentType.IMAGE_PSD,
                                  createExtensions( "psd" ), //$NON-NLS-1$
                                  createMagicNumbers( "8BPS" ) ) ); //$NON-NLS-1$

    // ### RTF ##############################################################

    mgNumbers = new ArrayList<>();
    // The Java literal "{\\rtf" is the five characters {\rtf, and their UTF-8 bytes become RTF's
    // byte signature through mgNumbers.
    ctInfos.add( new ContentInfo( ContentType.TEXT_RTF,
                                  createExtensions( "rtf" ), //$NON-NLS-1$
                                  mgNumbers,
                                  createMagicStrings( mgNumbers, "{\\rtf" ) ) ); //$NON-NLS-1$

    // ### PDF ###############################################################

    mgNumbers = new ArrayList<>();
    ctInfos.add( new ContentInfo( ContentType.PDF,
                                  createExtensions( "pdf" ), //$NON-NLS-1$
                                  mgNumbers,
                                  createMagicStrings( mgNumbers, "%PDF" ) ) ); //$NON-NLS-1$

    // ### Apple iWork (Pages, Keynote, Numbers) ────────────────────────────
    // iWork files are ZIP based, so the ZIP type is used as parent.
    ctInfos.add( new ContentInfo( ContentType.IWORK,
                                  createExtensions( "pages", "key", "numbers" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                  ContentType.ARCHIVE_ZIP ) );

    // ### PPM/PGM/PNM #####################################################

    String[] extensions = { "ppm", //$NON-NLS-1$
                            "pgm", //$NON-NLS-1$
                            "pbm", //$NON-NLS-1$
                            "pnm" //$NON-NLS-1$
                          };

    // Each of the six variants is its own entry with one two-character signature. All of them
    // share the extensions array, which createExtensions copies into a new list each time.
    ctInfos.add( new ContentInfo( ContentType.IMAGE_PGM,
                                  createExtensions( extensions ),
                                  createMagicNumbers( "P1" ) ) ); //$NON-NLS-1$

    ctInfos.add( new ContentInfo( ContentType.IMAGE_PGM,
                                  createExtensions( extensions ),
                                  createMagicNumbers( "P2" ) ) ); //$NON-NLS-1$

    ctInfos.add( new ContentInfo( ContentType.IMAGE_PGM,
                                  createExtensions( extensions ),
                                  createMagicNumbers( "P3" ) ) ); //$NON-NLS-1$

    ctInfos.add( new ContentInfo( ContentType.IMAGE_PGM,
                                  createExtensions( extensions ),
                                  createMagicNumbers( "P4" ) ) ); //$NON-NLS-1$

    ctInfos.add( new ContentInfo( ContentType.IMAGE_PGM,
                                  createExtensions( extensions ),
                                  createMagicNumbers( "P5" ) ) ); //$NON-NLS-1$

    ctInfos.add( new ContentInfo( ContentType.IMAGE_PGM,
                                  createExtensions( extensions ),
                                  createMagicNumbers( "P6" ) ) ); //$NON-NLS-1$

    // ── RIFF Container (WAV, AVI, WebP) ─────────────────────────────────
    // RIFF container cType itself, parent of the nested formats
    ctInfos.add( new ContentInfo( ContentType.CONTAINER_RIFF,
                                  createExtensions(),
                                  createMagicNumbers( "RIFF" ) ) ); //$NON-NLS-1$

    // WAV audio - RIFF with "WAVE" at offset 8
    ctInfos.add( new ContentInfo( ContentType.AUDIO_WAV,
                                  createExtensions( "wav" ), //$NON-NLS-1$
                                  createMagicNumbers( "WAVE", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_RIFF,
                                  false ) );

    // AVI video - RIFF with "AVI " at offset 8
    ctInfos.add( new ContentInfo( ContentType.VIDEO_AVI,
                                  createExtensions( "avi" ), //$NON-NLS-1$
                                  createMagicNumbers( "AVI ", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_RIFF,
                                  false ) );

    // WebP image - RIFF with "WEBP" at offset 8
    ctInfos.add( new ContentInfo( ContentType.IMAGE_WEBP,
                                  createExtensions( "webp" ), //$NON-NLS-1$
                                  createMagicNumbers( "WEBP", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_RIFF,
                                  false ) );

    // ── ISO BMFF Container (HEIC/AVIF/MP4/MOV) ──────────────────────────
    // ISO BMFF base container, detection base for nested formats
    ctInfos.add( new ContentInfo( ContentType.CONTAINER_ISO_BMFF,
                                  createExtensions(),
                                  createMagicNumbers( "ftyp", 4 ) ) ); //$NON-NLS-1$

    // HEIC image - ISO BMFF with "heic" brand at offset 8
    ctInfos.add( new ContentInfo( ContentType.IMAGE_HEIC,
                                  createExtensions( "heic", "heif" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( "heic", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    // HEIC brand "heix"
    ctInfos.add( new ContentInfo( ContentType.IMAGE_HEIC,
                                  createExtensions( "heic", "heif" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( "heix", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    // HEIF brand "mif1"
    ctInfos.add( new ContentInfo( ContentType.IMAGE_HEIC,
                                  createExtensions( "heic", "heif" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( "mif1", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    // AVIF image - ISO BMFF with "avif" brand at offset 8
    ctInfos.add( new ContentInfo( ContentType.IMAGE_AVIF,
                                  createExtensions( "avif" ), //$NON-NLS-1$
                                  createMagicNumbers( "avif", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    // AVIF image sequence
    ctInfos.add( new ContentInfo( ContentType.IMAGE_AVIF,
                                  createExtensions( "avif" ), //$NON-NLS-1$
                                  createMagicNumbers( "avis", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    // MP4 video - ISO BMFF with MP4 brand at offset 8 (multiple brands)
    ctInfos.add( new ContentInfo( ContentType.VIDEO_MP4,
                                  createExtensions( "mp4", "m4v", "m4a", "m4b" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                  createMagicNumbers( "isom", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    // Each MP4 brand needs its own entry. registerUsingTypes moves all of them under
    // CONTAINER_ISO_BMFF, and these two list fewer extensions than the "isom" entry.
    ctInfos.add( new ContentInfo( ContentType.VIDEO_MP4,
                                  createExtensions( "mp4", "m4v" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( "mp41", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    ctInfos.add( new ContentInfo( ContentType.VIDEO_MP4,
                                  createExtensions( "mp4", "m4v" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( "mp42", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    // MOV video - ISO BMFF with QuickTime brand at offset 8
    ctInfos.add( new ContentInfo( ContentType.VIDEO_MOV,
                                  createExtensions( "mov" ), //$NON-NLS-1$
                                  createMagicNumbers( "qt  ", 8 ), //$NON-NLS-1$
                                  ContentType.CONTAINER_ISO_BMFF,
                                  false ) );

    // ── JPEG XL (Modern Image Format) ───────────────────────────────────
    // ISO BMFF based container
    ctInfos.add( new ContentInfo( ContentType.IMAGE_JXL,
                                  createExtensions( "jxl" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x00, 0x00, 0x00, 0x0C, 0x4A, 0x58, 0x4C, 0x20, 0x0D, 0x0A, 0x87, 0x0A ) ) ); //$NON-NLS-1$

    // Raw codestream
    ctInfos.add( new ContentInfo( ContentType.IMAGE_JXL,
                                  createExtensions( "jxl" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xFF, 0x0A ) ) );

    // ── MP3 (MPEG Audio) ───────────────────────────────────
    // MP3 "ID3" variant - with ID3v2 header
    ctInfos.add( new ContentInfo( ContentType.AUDIO_MP3,
                                  createExtensions( "mp3" ), //$NON-NLS-1$
                                  createMagicNumbers( "ID3" ) ) ); //$NON-NLS-1$

    // MP3 raw frame sync
    ctInfos.add( new ContentInfo( ContentType.AUDIO_MP3,
                                  createExtensions( "mp3" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xFF, 0xFB ),
                                  false,
                                  true ) );

    // ── C. Moderne Formate ──────────────────────────────────────────────
    // FLAC (Free Lossless Audio Codec)
    ctInfos.add( new ContentInfo( ContentType.AUDIO_FLAC,
                                  createExtensions( "flac" ), //$NON-NLS-1$
                                  createMagicNumbers( "fLaC" ) ) ); //$NON-NLS-1$

    // OGG (Ogg Vorbis / Ogg Opus)
    ctInfos.add( new ContentInfo( ContentType.AUDIO_OGG,
                                  createExtensions( "ogg", "oga", "opus" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                  createMagicNumbers( "OggS" ) ) ); //$NON-NLS-1$

    // AAC (Advanced Audio Coding) - ADTS container
    ctInfos.add( new ContentInfo( ContentType.AUDIO_AAC,
                                  createExtensions( "aac" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xFF, 0xF1 ),
                                  false,
                                  true ) );

    // WebM Video (EBML header)
    ctInfos.add( new ContentInfo( ContentType.VIDEO_WEBM,
                                  createExtensions( "webm" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x1A, 0x45, 0xDF, 0xA3 ),
                                  false,
                                  true ) );

    // MKV / Matroska Video
    ctInfos.add( new ContentInfo( ContentType.VIDEO_MKV,
                                  createExtensions( "mkv", "mks" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( 0x1A, 0x45, 0xDF, 0xA3 ) ) );

    // ── D. Daten/Datenbanken ────────────────────────────────────────────
    // SQLite Database
    ctInfos.add( new ContentInfo( ContentType.DATA_SQLITE,
                                  createExtensions( "sqlite", "sqlite3", "db" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                  createMagicNumbers( 0x53, 0x51, 0x4C, 0x69, 0x74, 0x65, 0x20, 0x66, 0x6F, 0x72, 0x6D, 0x61, 0x74, 0x20, 0x33, 0x00 ) ) );

    // Parquet (columnar storage format for Big Data)
    ctInfos.add( new ContentInfo( ContentType.DATA_PARQUET,
                                  createExtensions( "parquet" ), //$NON-NLS-1$
                                  createMagicNumbers( "PAR1" ) ) ); //$NON-NLS-1$

    // ── F. Binärformate/Anwendungen ─────────────────────────────────────
    // ELF Linux Executable/Shared Library
    ctInfos.add( new ContentInfo( ContentType.EXECUTABLE_ELF,
                                  createExtensions( "elf", "so" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( 0x7F, 0x45, 0x4C, 0x46 ) ) );

    // Mach-O macOS Executable
    // 64-bit Mach-O (little-endian)
    ctInfos.add( new ContentInfo( ContentType.EXECUTABLE_MACHO,
                                  createExtensions( "dylib" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xCF, 0xFA, 0xED, 0xFE ) ) );

    // 32-bit Mach-O (little-endian)
    ctInfos.add( new ContentInfo( ContentType.EXECUTABLE_MACHO,
                                  createExtensions( "dylib" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xCE, 0xFA, 0xED, 0xFE ) ) );

    // 64-bit Mach-O (big-endian)
    ctInfos.add( new ContentInfo( ContentType.EXECUTABLE_MACHO,
                                  createExtensions( "dylib" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xFE, 0xED, 0xFA, 0xCF ) ) );

    // 32-bit Mach-O (big-endian)
    ctInfos.add( new ContentInfo( ContentType.EXECUTABLE_MACHO,
                                  createExtensions( "dylib" ), //$NON-NLS-1$
                                  createMagicNumbers( 0xFE, 0xED, 0xFA, 0xCE ) ) );

    // Windows PE Executable (EXE/DLL/SYS) - MZ header start sequence
    ctInfos.add( new ContentInfo( ContentType.EXECUTABLE_PE,
                                  createExtensions( "exe", "dll", "sys" ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                  createMagicNumbers( 0x4D, 0x5A ),
                                  false,
                                  true ) );

    // ── Kompressions-Formate ────────────────────────────────────────────
    // 7-Zip Archive
    // Magic Numbers: 37 7A BC AF 27 1C
    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_7Z,
                                  createExtensions( "7z" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C ) ) );

    // RAR Archive
    // RAR 5: 52 61 72 21 1A 07 01 00, older versions: 52 61 72 21 1A 07 00
    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_RAR,
                                  createExtensions( "rar" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00 ) ) );

    // The shorter RAR signature gets its own entry. It differs from the previous one from the
    // seventh byte on, so a file is matched by whichever sequence it carries.
    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_RAR,
                                  createExtensions( "rar" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 ) ) );

    // XZ Archive
    // Magic Numbers: FD 37 7A 58 5A 00
    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_XZ,
                                  createExtensions( "xz", "txz" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( 0xFD, 0x37, 0x7A, 0x58, 0x5A, 0x00 ) ) );

    // Zstandard Archive
    // Magic Numbers: 28 B5 2F FD (little endian)
    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_ZSTD,
                                  createExtensions( "zst", "zstd" ), //$NON-NLS-1$ //$NON-NLS-2$
                                  createMagicNumbers( 0x28, 0xB5, 0x2F, 0xFD ) ) );

    // LZ4 Archive
    // Magic Numbers: 04 22 4D 18 (little endian)
    ctInfos.add( new ContentInfo( ContentType.ARCHIVE_LZ4,
                                  createExtensions( "lz4" ), //$NON-NLS-1$
                                  createMagicNumbers( 0x04, 0x22, 0x4D, 0x18 ) ) );

    // ### ASCII document #########################################################
    // Plain text is recognized by extension only
    ctInfos.add( new ContentInfo( ContentType.TEXT,
                                  createExtensions( "txt", // $NON-NLS-1$
                                                    "1st", // $NON-NLS-1$
                                                    "me", // $NON-NLS-1$
                                                    "text", // $NON-NLS-1$
                                                    "ans", // $NON-NLS-1$
                                                    "asc", // $NON-NLS-1$
                                                    "csv", // $NON-NLS-1$
                                                    "tsv", // $NON-NLS-1$
                                                    "faq", // $NON-NLS-1$
                                                    "c", // $NON-NLS-1$
                                                    "h", // $NON-NLS-1$
                                                    "tex", // $NON-NLS-1$
                                                    "latex", // $NON-NLS-1$
                                                    "pv", // $NON-NLS-1$
                                                    "log", // $NON-NLS-1$
                                                    "nt" // $NON-NLS-1$
        ) ) );
  }

  /**
   * @return <code>true</code> if the passed byte array contains only
   *         US-ASCII readable characters
   */
  private boolean isReadableAscii( final byte[] bytes ) {
    // Null is not readable. An empty array passes, since the loop finds no offending byte.
    if( bytes == null ) {
      return false;
    }
    for( int byteIx = 0; byteIx < bytes.length; byteIx++ ) {
      if( !isReadableAscii( bytes[ byteIx ] ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param b byte for the character to check
   * @return <code>true</code> if the character can be considered readable.
   */
  private boolean isReadableAscii( final int b ) {
    // The argument is a signed Java byte widened to int, so any value at or above 0x80 arrives
    // negative and fails the 32 to 126 range; for example, 0xC3 becomes -61.
    if( ! ( b == 9 // tabulator
            || b == 10 // line feed
            || b == 13 // carriage return
          || ( b >= 32 && b <= 126 ) ) ) { // US ASCII printable
      return false;
    }
    return true;
  }

  /**
   * Returns the live list itself, so a caller that modifies it changes what detect and
   * getExtensionsFor see.
   */
  protected ArrayList<ContentInfo> mimeInfos() {
    return ctInfos;
  }

  /**
   * Reads one JSON object in toJson's format into the override map. Keys may come in any order,
   * and unknown keys are logged and skipped. "tp" is accepted only while StateBoss.is(Pre.V_21)
   * holds, and "dtp" is always accepted.
   */
  @SuppressWarnings("nls")
  private void readEntry( final JsonReader jr ) throws IOException {
    DocType docType = null;
    String extension = null;
    String description = null;
    Change change = null;

    jr.beginObject();
    while( jr.hasNext() ) {
      String key = jr.nextName();
      if( ( StateBoss.is( Pre.V_21 )
            && key.equals( "tp" ) )
          || key.equals( "dtp" ) )
      {
        docType = DocType.fromString( jr.nextString() );
      } else if( key.equals( "ext" ) ) {
        extension = jr.nextString();
      } else if( key.equals( "dsc" ) ) {
        description = jr.nextString();
      } else if( key.equals( "cng" ) ) {
        change = Change.fromString( jr.nextString() );
      } else {
        if( LOG.isWarnEnabled() ) {
          LOG.warn( "Unknown JSON key: " + key );
        }
        jr.skipValue();
      }
    }
    jr.endObject();
    // The lookup uses the extension exactly as stored in the JSON, without lowering it. A missing
    // "ext" key leaves it null, which ConcurrentHashMap.get rejects with NullPointerException.
    ContentTypeEntry oldEntry = ext2ctEntry.get( extension );
    ContentTypeEntry newEntry = null;
    // A DELETED record becomes a null new entry, so replaceEntry turns an existing entry into a
    // DELETED marker and changes nothing when none is stored. Other records are re-added, and
    // replaceEntry assigns ADDED or CHANGED itself; for example, a stored "odt" that differs from
    // the default becomes CHANGED.
    if( change != Change.DELETED ) {
      newEntry = new ContentTypeEntry( extension,
                                                   docType,
                                                   description,
                                                   change );
    }
    boolean doFireEvents = false;
    // Events stay off while loading, so restoring state does not call saveState or notify
    // listeners for every entry.
    replaceEntry( oldEntry, newEntry, doFireEvents );
  }

  /**
   * Reads the first bytes of the InputStream.
   */
  private byte[] readFirstBytes( final InputStream is, final long size )
                                                                     throws IOException
  {
    if( is == null ) {
      throw new NullPointerException( "is" ); //$NON-NLS-1$
    }
    if( size < -1 ) {
      throw new IllegalArgumentException( "Negative file size:" + size ); //$NON-NLS-1$
    }
    // A size of -1 means unknown and reads the fixed 4096-byte text minimum. A known size reads
    // min(minByteCount, size): 100 for a 100-byte file, minByteCount for a large one, and the
    // shared empty array for 0. The cast cannot overflow because the result never exceeds
    // minByteCount, an int.
    int byteCount;
    if( size == -1 ) {
      byteCount = PLAIN_TEXT_MIN_BYTE_COUNT;
    } else {
      byteCount = ( int )Math.min( minByteCount, size );
    }
    if( byteCount <= 0 ) {
      return Const.EMPTY_BYTE_ARRAY;
    }
    byte[] data = new byte[ byteCount ];
    /* A single read may deliver fewer bytes, so keep reading until the
     * buffer is full or the stream ends */
    int total = 0;
    int read;
    while( total < byteCount
           && ( read = is.read( data, total, byteCount - total ) ) != -1 )
    {
      total += read;
    }
    if( total == byteCount ) {
      return data;
    }
    // A stream shorter than its stated size yields a trimmed copy holding only the bytes read, so
    // callers must not assume a full buffer.
    return Arrays.copyOf( data, total );
  }

  /**
   * Moves every entry that names a parent type out of the top-level list into that parent's
   * usingTypes. The type-to-info map is built first from the full list, and when a type has
   * several entries the last one wins, so children attach to the last entry of their parent type.
   * An entry whose parent is missing is removed from detection after a warning.
   */
  private void registerUsingTypes() {
    /* Create map of ContentInfos by type */
    Map<ContentType,ContentInfo> types2infos = new HashMap<>();

    for( ContentInfo mInfo : ctInfos ) {
      types2infos.put( mInfo.type(), mInfo );
    }

    /* Walk through the ArrayList to find all element that match the
     * parentType. Add the element to the parent's usingTypes list and remove
     * it from the ArrayList */
    Iterator<ContentInfo> cInfoIt = ctInfos.iterator();
    while( cInfoIt.hasNext() ) {
      ContentInfo mtInfo = cInfoIt.next();
      ContentType parentType = mtInfo.parentType();

      if( parentType != null ) {
        // Removing through the iterator lets the ArrayList shrink during this loop without a
        // ConcurrentModificationException.
        cInfoIt.remove();
        ContentInfo parentInfo = types2infos.get( parentType );

        if( parentInfo == null ) {
          LOG.warn( "unable to retrieve parent type info for " //$NON-NLS-1$
                    + mtInfo.type() );
          continue;
        }
        parentInfo.addUsingType( mtInfo );
      }
    }
  }

  @Override
  public void removeEntry( final ContentTypeEntry entry ) {
    // With no new entry, replaceEntry stores a DELETED marker for an extension that is present,
    // then saves state and notifies listeners.
    replaceEntry( entry, null );
  }

  @Override
  public void removeListener( final IChangeListener listener ) {
    if( listener == null ) {
      throw new NullPointerException( "listener" ); //$NON-NLS-1$
    }
    // ListenerList.remove has no effect for a listener that is not registered.
    listeners.remove( listener );
  }


  @Override
  public boolean replaceEntry( final ContentTypeEntry oldEntry,
                               final ContentTypeEntry newEntry )
  {
    // The public form always saves state and notifies listeners on a change; only readEntry passes
    // false.
    return replaceEntry( oldEntry, newEntry, true );
  }

  /**
   * Returns false only when the stored entry equals newEntry (SAME), which leaves the map
   * untouched; every other path counts as a change, including one with nothing to remove. For a
   * stored extension, a null newEntry gives DELETED and a marker, and an unequal newEntry gives
   * CHANGED and replaces it. With nothing stored, newEntry is put flagged ADDED.
   */
  private boolean replaceEntry( final ContentTypeEntry oldEntry,
                                final ContentTypeEntry newEntry,
                                final boolean doNotify )
  {
    // remove old
    Change change = null;
    if( oldEntry != null ) {
      // Keys are lowered with the default locale before every map access here, so "ODT" and "odt"
      // address the same entry.
      String extension = oldEntry.extension().toLowerCase();
      ContentTypeEntry entry = ext2ctEntry.get( extension );
      if( entry != null ) {
        if( newEntry == null ) {
          change = Change.DELETED;
        } else if( entry.equals( newEntry ) ) {
          change = Change.SAME;
        } else {
          change = Change.CHANGED;
        }
        if( change == Change.DELETED || change == Change.CHANGED ) {
          ext2ctEntry.remove( extension );
        }
        if( change == Change.DELETED ) {
          // keep a deleted marker so that the deletion is persisted
          ext2ctEntry.put( extension,
                              new ContentTypeEntry( entry, Change.DELETED ) );
        }
      }
    }
    // insert new
    if( newEntry != null && change != Change.SAME ) {
      String extension = newEntry.extension().toLowerCase();
      if( change == Change.CHANGED ) {
        // The map receives a new ContentTypeEntry built from newEntry with the computed flag, so
        // the caller's object keeps its own flag.
        ext2ctEntry.put( extension,
            new ContentTypeEntry( newEntry, change ) );
      } else {
        // The assert assumes that an entry which is the same as the new one never reaches this
        // branch; a SAME entry is left untouched above.
        assert change == null;
        change = Change.ADDED;
        ext2ctEntry.put( extension,
            new ContentTypeEntry( newEntry, change ) );
      }
    }
    boolean result = change != Change.SAME;
    if( result ) {
      if( doNotify ) {
        // persist the state
        App.instance().stateBoss().saveState();
        fireChanged();
      }
    }
    return result;
  }

  @Override
  public void restoreDefaults() {
    // Resets the overrides to the Open Office defaults, dropping user entries and DELETED markers
    // alike. Unlike replaceEntry, it neither saves state nor notifies listeners.
    if( !ext2ctEntry.isEmpty() ) {
      ext2ctEntry.clear();
    }
    for( final String ext : OPEN_OFFICE_EXTENSIONS ) {
      ext2ctEntry.put( ext, new ContentTypeEntry( ext,
                                                  DocType.OFFICE,
                                                  "", //$NON-NLS-1$
                                                  Change.ADDED ) );
    }
  }

  @Override
  public long textCompareMaxFileSize() {
    // The size above which non-primary detectType reports text as BINARY.
    return TEXT_COMPARE_MAX_FILE_SIZE;
  }

  @SuppressWarnings("nls")
  @Override
  public void toJson( JsonWriter jw ) throws IOException {
    // Writes every entry not flagged SAME, DELETED markers included, so a deletion survives a
    // reload through readEntry. The order follows ConcurrentHashMap iteration and is not stable,
    // and the key names match those readEntry accepts.
    Set<String> keySet = ext2ctEntry.keySet();
    jw.beginArray();
    for( String extension : keySet ) {
      ContentTypeEntry entry = ext2ctEntry.get( extension );
      if( entry.changed() != Change.SAME ) {
        jw.beginObject();
        jw.name( "dtp" )
            .value( entry.docType().toString() );
        jw.name( "ext" ).value( entry.extension() );
        jw.name( "dsc" ).value( entry.description() );
        jw.name( "cng" ).value( entry.changed().toString() );
        jw.endObject();
      }
    }
    jw.endArray();
  }

  @Override
  public List<ContentTypeEntry> userContentTypeEntries() {
    // Returns a copy of the active overrides with DELETED markers filtered out. It iterates from
    // the end, so each removal shifts only elements already visited.
    List<ContentTypeEntry> ctEntries
            = new ArrayList<>( ext2ctEntry.values() );
    for( int typeIx = ctEntries.size() - 1; typeIx >= 0; typeIx-- ) {
      ContentTypeEntry type = ctEntries.get( typeIx );
      if( type.changed() == Change.DELETED ) {
        ctEntries.remove( type );
      }
    }
    return ctEntries;
  }

}
