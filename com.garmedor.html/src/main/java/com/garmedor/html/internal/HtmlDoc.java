/*
 * Represents one HTML side of a comparison as a Doc that reports the HTML type and exposes its
 * text as an Eclipse IDocument held by the owning delta doc.
 */
package com.garmedor.html.internal;

import com.garmedor.Doc;
import com.garmedor.DocType;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.norvabex.io.ContentType;

import org.eclipse.jface.text.IDocument;

public class HtmlDoc extends Doc {

    // Constructor /////////////////////////////////////////////////////////////

    public HtmlDoc(IDeltaDoc dDoc,
                   Role role,
                   IResource resource,
                   ContentType cType) {

        super(dDoc, role, resource, cType);
    }

    // Operations & Implementations ////////////////////////////////////////////

    public IDocument document() {
        // Looks up this doc's role in triad 0 of the owning delta doc; if the entry found there is
        // not an ITextDoc, the cast throws ClassCastException.
        ITextDoc textDoc = (ITextDoc) deltaDoc().triad(0).get(role());
        return textDoc.document();
    }

    public DocType docType() {
        return DocType.HTML;
    }

}
