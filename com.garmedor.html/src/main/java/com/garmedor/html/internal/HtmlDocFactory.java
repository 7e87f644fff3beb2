/*
 * Factory that builds HTML documents for the comparison framework: delta docs are created as plain
 * TextDeltaDoc instances from the builder, while each per-role document is an HtmlDoc that wraps
 * its owner, role, resource and content type.
 */
package com.garmedor.html.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.text.TextDeltaDoc;
import com.norvabex.io.ContentType;

public class HtmlDocFactory extends DocFactory {
    // Operations & Implementations ////////////////////////////////////////////

    @Override
    public TextDeltaDoc createDiffDoc(DeltaDoc.Builder builder) {
        return new TextDeltaDoc(builder);
    }

    public IDoc createDoc(IDeltaDoc owner,
                          Role role,
                          IResource resource,
                          ContentType cType) {

        return new HtmlDoc(owner, role, resource, cType);
    }

    public String id() {
        return "com.garmedor.html.htmlDocFactory";
    }
}
