/*
 * Builds the image diff session and its per-role inputs: createDiffDoc returns an ImageDeltaDoc,
 * which loads all role content in its constructor, and createDoc wraps each resource in an
 * ImageDoc.
 */
package com.garmedor.image.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;

public final class ImageDocFactory extends DocFactory {

    @Override
    public ImageDeltaDoc createDiffDoc(DeltaDoc.Builder builder) {

        return new ImageDeltaDoc(builder);
    }

    public IDoc createDoc(IDeltaDoc dDoc, Role role, IResource resource,
            ContentType contentType) {

        // ImageDeltaDoc casts each role's document to ImageDoc, so changing this type breaks it.
        return new ImageDoc(dDoc, role, resource, contentType);
    }

    public String id() {

        return "com.garmedor.image.imageDocFactory";
    }
}
