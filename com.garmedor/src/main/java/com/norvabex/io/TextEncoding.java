package com.norvabex.io;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * A text encoding: a charset and, where the text begins with one, its byte order mark.
 */
public final class TextEncoding {

    /**
     * @return the encoding of the charset, without a byte order mark; a UI name of a charset with
     *         a mark (see {@link BomHeader#getUiCharsets()}) gives that mark
     */
    public static TextEncoding fromCharset(String charset) {
        if (charset.endsWith(BomHeader.UI_SUFFIX)) {
            return fromUiCharset(charset);
        }
        return new TextEncoding(charset, null);
    }

    public static TextEncoding fromBomHeader(BomHeader bom) {
        return new TextEncoding(bom.charset(), bom);
    }

    /**
     * @param uiCharset a charset name as offered in the UI
     */
    public static TextEncoding fromUiCharset(String uiCharset) {
        if (uiCharset.endsWith(BomHeader.UI_SUFFIX)) {
            String charset = uiCharset.substring(0, uiCharset.length() - BomHeader.UI_SUFFIX.length());
            BomHeader bom = BomHeader.fromCharset(charset);
            return bom != null ? fromBomHeader(bom) : new TextEncoding(charset, null);
        }
        return new TextEncoding(uiCharset, null);
    }

    /**
     * @return the platform's default encoding
     */
    public static TextEncoding getDefault() {
        return new TextEncoding(Charset.defaultCharset().name(), null);
    }

    private final BomHeader bom;

    private final String charset;

    private TextEncoding(String charset, BomHeader bom) {
        this.charset = charset;
        this.bom = bom;
    }

    /**
     * @return the byte order mark, or <code>null</code> if there is none
     */
    public BomHeader bom() {
        return bom;
    }

    public String charset() {
        return charset;
    }

    /**
     * @return the name under which this encoding is offered in the UI
     */
    public String uiCharset() {
        return bom != null ? bom.uiCharset() : charset;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TextEncoding other && charset.equalsIgnoreCase(other.charset) && bom == other.bom;
    }

    @Override
    public int hashCode() {
        return Objects.hash(charset.toUpperCase(), bom);
    }

    @Override
    public String toString() {
        return uiCharset();
    }
}
