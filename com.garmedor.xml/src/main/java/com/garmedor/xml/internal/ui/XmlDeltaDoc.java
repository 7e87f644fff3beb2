package com.garmedor.xml.internal.ui;

import com.garmedor.DeltaDoc;
import com.garmedor.DocType;
import com.garmedor.text.TextDeltaDoc;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Comparison results model for XML files
 *
 */
public class XmlDeltaDoc extends TextDeltaDoc {

    /**
     * Construct an XML delta document
     *
     * @param args The builder
     */
    public XmlDeltaDoc(DeltaDoc.Builder args) {
        // All building is done by the text delta document.
        super(args);
    }

    /**
     * Initialize a instance from JSON
     *
     * @param jr The JSON reader
     */
    public XmlDeltaDoc(JsonReader jr) throws IOException {
        super(jr);
    }

    /**
     * Marks this document as XML, separate from the plain text document it extends.
     */
    @Override
    public DocType docType() {
        return DocType.XML;
    }
}
