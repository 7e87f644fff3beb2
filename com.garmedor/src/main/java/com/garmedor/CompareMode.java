package com.garmedor;

/** The comparison mode of a document, with the value it has in JSON. */
public enum CompareMode {
  TEXT("text"),
  /** Compared as page images; its JSON value is {@code "pages"}. */
  IMAGES("pages"),
  /** Compared byte by byte. */
  BINARY("binary");
  
  private final String jsonValue;
  
  private CompareMode(String jsonValue) {
    this.jsonValue = jsonValue;
  }
  
  /**
   * Matches the JSON value case-sensitively, not the constant name; null, non-String or unknown
   * input gives null.
   */
  public static CompareMode fromJson(Object o) {
    if (o instanceof String) {
      for (CompareMode mode : values()) {
        if (mode.jsonValue.equals(o)) {
          return mode;
        }
      }
    }
    return null;
  }
  
  public String toJson() {
    return jsonValue;
  }
}
