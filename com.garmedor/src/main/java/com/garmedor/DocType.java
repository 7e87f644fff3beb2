package com.garmedor;

import com.garmedor.script.Comparison;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

/**
 * Enumerates the important document types supported by Delta Walker.
 */
public enum DocType {

  /** A folder */
  FOLDER(Msg.DocType_folder, ContentType.FOLDER, "", ImageConst.FOLDER(), "d", -1, "com.garmedor.structure.folderDocFactory", "com.garmedor.structure.folderViewFactory"),

  /** An archive (generic) */
  ARCHIVE(Msg.DocType_archive, ContentType.ARCHIVE, Msg.DocType_ctArchive, ImageConst.PLAIN_TEXT(), "a", 5, "com.garmedor.structure.folderDocFactory", "com.garmedor.structure.folderViewFactory"),

  /** Images */
  IMAGE(Msg.DocType_image, ContentType.IMAGE, Msg.DocType_ctImage, ImageConst.IMAGE(), "i", 2, "com.garmedor.image.imageDocFactory", "com.garmedor.image.imageViewFactory"),

  /** Binary files */
  BINARY(Msg.DocType_binary, ContentType.BINARY, Msg.DocType_ctBinary, ImageConst.PLAIN_TEXT(), "b", 1, "com.garmedor.bin.binDocFactory", "com.garmedor.bin.binViewFactory"),

  /** HTML documents */
  HTML(Msg.DocType_html, ContentType.TEXT_HTML, Msg.DocType_ctHtml, ImageConst.HTML(), "h", 3, "com.garmedor.html.htmlDocFactory", "com.garmedor.html.htmlViewFactory"),

  /** Plain text */
  TEXT(Msg.DocType_text, ContentType.TEXT, Msg.DocType_ctText, ImageConst.PLAIN_TEXT(), "t", 0, "com.garmedor.text.textDocFactory", "com.garmedor.text.textViewFactory"),

  /** XML documents */
  XML(Msg.DocType_text, ContentType.TEXT_XML, Msg.DocType_ctXml, ImageConst.PLAIN_TEXT(), "x", 4, "com.garmedor.xml.xmlDocFactory", "com.garmedor.xml.xmlViewFactory"),

  /** Rich text documents */
  RTF(Msg.DocType_text, ContentType.TEXT_RTF, Msg.DocType_ctRtf, ImageConst.PLAIN_TEXT(), "r", 9, "com.garmedor.text.textDocFactory", "com.garmedor.text.textViewFactory"),

  /** Office documents */
  OFFICE(Msg.DocType_office, ContentType.OFFICE, Msg.DocType_ctOffice, ImageConst.PLAIN_TEXT(), "o", 6, "com.garmedor.text.textDocFactory", "com.garmedor.text.textViewFactory"),

  /** PDF documents */
  PDF(Msg.DocType_pdf, ContentType.PDF, Msg.DocType_ctPdf, "", "p", 7, "com.garmedor.text.textDocFactory", "com.garmedor.text.textViewFactory"),

  /** iWork documents */
  IWORK(Msg.DocType_iwork, ContentType.IWORK, Msg.DocType_ctiWork, ImageConst.PLAIN_TEXT(), "iw", 8, "com.garmedor.text.textDocFactory", "com.garmedor.text.textViewFactory"),

  /** A generic DT Script script reference */
  SCRIPT(Msg.DocType_script, ContentType.TEXT, Msg.DocType_ctText, ImageConst.SCRIPT_FILE(), "s", 0, null, null),

  /** A virtual type used by the three-panel view */
  PREVIEW(Msg.DocType_preview, null, "", "", "pr", -1, "com.garmedor.text.textDocFactory", "com.garmedor.text.textViewFactory"),

  /** Don't know type of document (fallback) */
  UNKNOWN(Msg.DocType_unknown, ContentType.UNKNOWN, "", ImageConst.PLAIN_TEXT(), "u", -1, "com.garmedor.text.textDocFactory", "com.garmedor.text.textViewFactory");

  /**
   * Keyed by each constant's index. FOLDER, PREVIEW and UNKNOWN all use -1, so a later constant
   * replaces an earlier one: fromIndex(-1) returns UNKNOWN.
   */
  private static final Map<Integer, DocType> int2Enum = new HashMap<Integer, DocType>(10);
  private static final Logger LOG = LoggerFactory.getLogger(DocType.class);

  private static final Set<DocType> ORDERED;
  /**
   * Holds both the content type display name and the JSON text of every constant in one map.
   * Several constants share the display name "" and TEXT and SCRIPT share Msg.DocType_ctText, so
   * the last constant put under a key wins.
   */
  private static final Map<String, DocType> str2Enum = new HashMap<String, DocType>(20);
  static {
    // Iterates in declaration order, which decides which constant keeps a shared key.
    for (DocType enumVal : values()) {
      str2Enum.put(enumVal.ctDisplayName, enumVal);
      str2Enum.put(enumVal.jsonText, enumVal);
      int2Enum.put(enumVal.index, enumVal);
    }

    // The insertion order of this LinkedHashSet is the order callers see. FOLDER, RTF, IWORK,
    // SCRIPT, PREVIEW and UNKNOWN are never added.
    Set<DocType> roles = new LinkedHashSet<DocType>(10);
    // Display order of the document types
    roles.add(TEXT);
    roles.add(BINARY);
    roles.add(IMAGE);
    roles.add(HTML);
    roles.add(XML);

    roles.add(ARCHIVE);
    roles.add(OFFICE);
    roles.add(PDF);
    // Wrapped so that callers of orderedTypes() cannot reorder or change the shared set.
    ORDERED = Collections.unmodifiableSet(roles);
  }

  /**
   * Gets the document type for the specified index value.
   *
   * @param docIx The document type index value
   * @return the corresponding document type enumeration value
   */
  public static DocType fromIndex(int docIx) {
    // With assertions disabled, an index that is not in the map returns null.
    assert int2Enum.containsKey(docIx);
    return int2Enum.get(docIx);
  }

  /**
   * Maps a JSON attribute value to a <code>DocType</code> enum value.
   *
   * @param key A lowercase string from a JSON response
   * @return The corresponding enum value
   */
  public static DocType fromJson(String key) {
    // With assertions disabled, a key that is not in the map returns null rather than UNKNOWN.
    assert str2Enum.containsKey(key);
    return str2Enum.get(key);
  }

  /**
   * Gets the document type for the specified comparison type.
   *
   * @param compType the source comparison type
   * @return the corresponding document type enumeration value
   */
  public static DocType fromScript(Comparison.Type compType) {
    // Any comparison type other than FOLDER or IMAGE is treated as TEXT. A null compType throws
    // NullPointerException.
    switch (compType) {
    case FOLDER:
      return FOLDER;
    case IMAGE:
      return IMAGE;
    default:
      return TEXT;
    }
  }

  /**
   * Maps the internal display name to an enum value.
   *
   * @param key The display name text
   * @return The <code>DocType</code> corresponding to the name
   */
  public static DocType fromString(String key) {
    // Matches either a display name or a JSON text, because both are keys of str2Enum.
    DocType docType = str2Enum.get(key);
    if (docType != null) {
      return docType;
    }
    // "bin" and "txt" are accepted in addition to the mapped keys. A null key throws
    // NullPointerException here when it is not in the map.
    if (key.equals("bin")) {
      return BINARY;
    } else if (key.equals("txt")) {
      return TEXT;
    }
    // Unmatched keys are logged and fall back to UNKNOWN instead of returning null.
    LOG.error("Couldn't map " + key + " to a DocType enum value.");
    return UNKNOWN;
  }

  /**
   * Gets the document types in a predefined order.
   *
   * @return An ordered set of the document types.
   */
  public static Set<DocType> orderedTypes() {
    return ORDERED;
  }

  private final int index;
  private final ContentType cType;
  private final String ctDisplayName;
  private final String displayName;
  private final String imageId;

  private final String jsonText;
  private final String docFactoryId;

  private final String viewFactoryId;

  /**
   * cType, docFactoryId and viewFactoryId may be null: PREVIEW has no content type and SCRIPT has
   * no factories.
   */
  private DocType(String displayName, ContentType cType, String ctDisplayName, String imageId, String jsonText, int index, String docFactoryId, String viewFactoryId) {
    assert displayName != null;

    assert ctDisplayName != null;
    assert imageId != null;
    assert jsonText != null;

    this.displayName = displayName;
    this.cType = cType;
    this.ctDisplayName = ctDisplayName;
    this.imageId = imageId;
    this.jsonText = jsonText;
    this.index = index;
    this.docFactoryId = docFactoryId;
    this.viewFactoryId = viewFactoryId;
  }

  /**
   * @return Gets the translated content type display name.
   */
  public String contentDisplayName() {
    return ctDisplayName;
  }

  /**
   * @return the associated <code>ContentType</code>
   */
  public ContentType contentType() {
    return cType;
  }

  /**
   * @return the internal display name
   */
  public String displayName() {
    return displayName;
  }

  /**
   * @return The factory identifier associated with this file type
   */
  public String factoryId() {
    return docFactoryId;
  }

  /**
   * @return The <code>FileType</code> appropriate for this document type
   */
  public FileType fileType() {
    // Only FOLDER and UNKNOWN map to their own FileType. Every other constant, including ARCHIVE
    // and PREVIEW, counts as a plain file.
    switch (this) {
    case FOLDER:
      return FileType.FOLDER;
    case UNKNOWN:
      return FileType.UNKNOWN;
    default:
      return FileType.FILE;
    }
  }

  /**
   * @return UI-appropriate image reference
   */
  public Image image() {
    return ImageCache.getImage(imageId);
  }

  /**
   * @return An index value associated with this <code>DocType</code>
   */
  public int index() {
    return index;
  }

  /**
   * @return <code>true</code> if this type is an archive
   */
  public boolean isArchive() {
    if (this == ARCHIVE) {
      return true;
    }
    return false;
  }

  /**
   * @return <code>true</code> if this type is not text-based
   */
  public boolean isBinary() {
    // Only BINARY and IMAGE count. ARCHIVE and the compound document types are not included.
    if (this == BINARY || this == IMAGE) {
      return true;
    }
    return false;
  }

  /**
   * @return <code>true</code> if this type is a proprietary binary format
   */
  public boolean isCompoundDoc() {
    // RTF is listed here too, so isText() also returns true for RTF.
    if (this == OFFICE || this == PDF || this == RTF || this == IWORK) {
      return true;
    }
    return false;
  }

  /**
   * @return <code>true</code> if this type is an image
   */
  public boolean isImage() {
    if (this == IMAGE) {
      return true;
    }
    return false;
  }

  /**
   * @return <code>true</code> if this type is a structure-based file
   */
  public boolean isStructure() {
    if (this == FOLDER || this == ARCHIVE) {
      return true;
    }
    return false;
  }

  /**
   * @return <code>true</code> if this type stores text in UI operations
   */
  public boolean isText() {
    // PREVIEW counts as text, but SCRIPT and UNKNOWN do not.
    if (this == TEXT || this == HTML || this == XML || isCompoundDoc() || this == PREVIEW) {
      return true;
    }
    return false;
  }

  /**
   * @return The JSON representation of this document type
   */
  public String toJson() {
    return jsonText;
  }

  @Override
  public String toString() {
    return ctDisplayName;
  }

  /**
   * @return The view factory identifier associated with this file type
   */
  public String viewFactoryId() {
    return viewFactoryId;
  }

}
