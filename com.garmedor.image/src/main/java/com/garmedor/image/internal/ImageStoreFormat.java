package com.garmedor.image.internal;

/**
 * Enum of image format.
 * 
 * This enum is supposed to be immutable.
 */
public enum ImageStoreFormat {

  BMP("bmp"),

  GIF("gif"),

  ICO("ico"), // Microsoft Icon 

  JPEG("jpeg", "jpg"),

  JPEG2000("jp2", "j2k", "jpeg 2000", "jpeg2000"),

  PICT("pct", "pict", "pic"), // Mac
  
  PNG("png"),
  
  PDF("pdf"),

  PSD("psd"),

  TIFF("tiff", "tif"),

  PNM("ppm", "pgm", "pbm", "pnm"), // grey, RGB, black/white

  UNKNOWN("unknown"),

  ; // end list

  /**
   * Determine the {@link ImageStoreFormat} given a string.
   * 
   * @param format
   * @return The image format or {@link ImageStoreFormat#UNKNOWN}
   * @throws NullPointerException when <code>format</code> is <code>null</code>
   */
  public static final ImageStoreFormat fromString(String format) throws NullPointerException {
    // Input is trimmed, and matching ignores case, so " JPG" resolves to JPEG.
    if (format == null) {
      throw new NullPointerException("format");
    }
    format= format.trim();
    ImageStoreFormat[] list= values();
    for (ImageStoreFormat imgFormat : list) {
      if (imgFormat.matches(format)) {
        return imgFormat;
      }
    }

    // Unrecognised strings are logged and mapped to UNKNOWN instead of throwing.
    ImageLog.error("Unknown string for format: '" + format + "'");
    return UNKNOWN; // TODO Throw IllegalArgumentException(String) instead?
  }

  private static final ImageStoreFormat[] IMAGE_FORMATS; 

  /**
   * Get list of known/supported formats (except for UNKNOWN, PDF).
   * 
   * @return Array of {@link ImageStoreFormat}
   */
  public static final ImageStoreFormat[] getKnownList() {
    // The array is cloned so callers cannot change the shared list.
    return IMAGE_FORMATS.clone();
  }
  static {
    ImageStoreFormat[] listAll= values();

    // The length assumes exactly two excluded constants; adding another excluded one without
    // adjusting this overflows the array.
    IMAGE_FORMATS= new ImageStoreFormat[listAll.length - 2];  // not UNKNOWN, PDF
    int j= 0;
    for (ImageStoreFormat format : listAll) {
      if (format == UNKNOWN || format == PDF) {
        continue;
      }
      IMAGE_FORMATS[j++]= format;
    }
  }

  private final String[] readers;

  ImageStoreFormat(String... readers) {
    this.readers= readers;
  }

  /**
   * First defined string for format.
   * 
   * This variant is a shorter string compared to toString()
   * 
   * @return Name for image format
   */
  public String displayName() {
    // UNKNOWN yields null here, while fileExtension() returns "unknown" for it.
    return this != UNKNOWN ? readers[0] : null;
  }

  /**
   * First defined string for format.
   * 
   * This variant is a shorter string compared to toString()
   * 
   * @return Name for image format
   */
  public String fileExtension() {
    // Unlike displayName(), UNKNOWN is not special-cased and returns "unknown".
    return readers[0];
  }
  
  /**
   * Get all defined file extensions.
   * 
   * @return
   */
  public String[] fileExtensions() {
    return readers.clone();
  }

  /**
   * Check if string is associated with this format.
   * 
   * The check is case-insensitive.
   * 
   * @param strFormat
   * @return
   * @throws NullPointerException when <code>strFormat</code> is <code>null</code>
   */
  public boolean matches(String strFormat) throws NullPointerException {
    if (strFormat == null) {
      throw new NullPointerException("strFormat");
    }
    // An earlier constant wins when two formats share a string, because fromString checks in
    // declaration order.
    for (String reader : readers) {
      if (reader.equalsIgnoreCase(strFormat)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Preferred string for this format, i.e. the first one defined.
   * 
   * @return
   */
  public String toStringPreferred() {
    // Same result as displayName(); null for UNKNOWN.
    return this != UNKNOWN ? readers[0] : null;
  }
}
