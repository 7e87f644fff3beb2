/*
 * Adds to an input a JFace document, a settable charset and a settable save URI.
 */
package com.garmedor.text;

import com.garmedor.IInput;

import org.eclipse.jface.text.IDocument;

public interface ITextInput extends IInput {
    String getCharset();

    IDocument getDocument();

    String getSaveUri();

    void setCharset(String charset);
    
    void setSaveUri(String saveUri);
}
