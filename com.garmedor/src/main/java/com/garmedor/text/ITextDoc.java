package com.garmedor.text;

import com.garmedor.interfaces.IDoc;
import com.norvabex.io.TextEncoding;

import java.util.Locale;

import org.eclipse.jface.text.IDocument;

/**
 * {@link IDoc} for text documents.
 * 
 * 
 */
public interface ITextDoc extends IDoc {
    /** Category name for document ranges. */
    public static final String RANGE_CATEGORY = "DocumentRangeCategory";

    /**
     * @return {@link IDocument}.
     */
    IDocument document();

    /**
     * @return Current {@link TextEncoding}.
     */
    TextEncoding getEncoding();

    /**
     * Returns the document's locale value.
     * 
     * @return Locale instance.
     */
    Locale getLocale();

    /**
     * Sets the {@link TextEncoding}.
     * 
     * @param encodingOrig
     *            Encoding name.
     * 
     * @param fireChange
     *            True to fire a change, false to ignore.
     */
    void setEncoding(String encodingOrig, boolean fireChange);

    /**
     * Sets the {@link TextEncoding}.
     * 
     * @param encoding
     *            {@link TextEncoding}
     * 
     * @param fireChange
     *            True to fire a change, false to ignore.
     */
    void setEncoding(TextEncoding encoding, boolean fireChange);

    /**
     * Sets the document's line ending.
     * 
     * @param newLineEnding
     *            New line ending to use.
     */
    void setLineEnding(String newLineEnding);

    /**
     * Sets the document's locale.
     * 
     * @param locale
     *            {@link Locale} instance.
     * 
     * @param fireChange
     *            True to fire a change, false to ignore.
     */
    void setLocale(Locale locale, boolean fireChange);
}
