/*
 * Gives text-based diff documents the XML document type, built either from a builder or from JSON.
 */
package com.garmedor.xml.internal.ui;

import com.garmedor.DiffDoc;
import com.garmedor.DocType;
import com.garmedor.text.TextDiffDoc;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class XmlDiffDoc extends TextDiffDoc {
    
    public XmlDiffDoc(DiffDoc.Builder builder) {
        super(builder);
    }

    public XmlDiffDoc(JsonReader jr) throws IOException {
        super(jr);
    }

    /* (non-Javadoc)
     * @see com.garmedor.DiffDoc#docType()
     */
    @Override
    public DocType docType() {
        return DocType.XML;
    }
}
