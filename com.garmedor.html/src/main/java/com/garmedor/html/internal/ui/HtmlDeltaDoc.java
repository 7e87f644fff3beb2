/*
 * Text delta doc whose only change from TextDeltaDoc is reporting DocType.HTML; construction
 * passes the builder straight through.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.DeltaDoc;
import com.garmedor.DocType;
import com.garmedor.text.TextDeltaDoc;

public class HtmlDeltaDoc extends TextDeltaDoc {
    // Constructor & de-constructors ///////////////////////////////////////////

    public HtmlDeltaDoc(DeltaDoc.Builder builder) {
        super(builder);

    }

    // Operations & Implementations ////////////////////////////////////////////

    public DocType docType() {
        return DocType.HTML;
    }

}
