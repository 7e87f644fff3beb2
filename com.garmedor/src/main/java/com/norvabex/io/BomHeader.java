package com.norvabex.io;

import java.util.ArrayList;
import java.util.List;

/**
 * The byte order marks that may begin a text file, with the charset each one implies.
 */
public enum BomHeader {

    UTF_8("UTF-8", BomDetector.UTF8_BOM),
    UTF_16LE("UTF-16LE", BomDetector.UTF16LE_BOM),
    UTF_16BE("UTF-16BE", BomDetector.UTF16BE_BOM),
    UTF_32LE("UTF-32LE", BomDetector.UTF32LE_BOM),
    UTF_32BE("UTF-32BE", BomDetector.UTF32BE_BOM);

    /** Suffix that tells a charset offered in the UI with a byte order mark from the plain one. */
    static final String UI_SUFFIX = " (BOM)";

    /**
     * @return the header for the charset name, or <code>null</code> if the charset has none
     */
    public static BomHeader fromCharset(String charset) {
        for (BomHeader header : values()) {
            if (header.charset.equalsIgnoreCase(charset)) {
                return header;
            }
        }
        return null;
    }

    /**
     * @return the names under which the charsets with a byte order mark are offered in the UI
     */
    public static List<String> getUiCharsets() {
        List<String> names = new ArrayList<>();
        for (BomHeader header : values()) {
            names.add(header.uiCharset());
        }
        return names;
    }

    private final byte[] bytes;

    private final String charset;

    private BomHeader(String charset, byte[] bytes) {
        this.charset = charset;
        this.bytes = bytes;
    }

    /**
     * @return a copy of the mark's bytes
     */
    public byte[] bytes() {
        return bytes.clone();
    }

    public String charset() {
        return charset;
    }

    public int length() {
        return bytes.length;
    }

    /**
     * @return the name under which this charset with its mark is offered in the UI
     */
    public String uiCharset() {
        return charset + UI_SUFFIX;
    }
}
