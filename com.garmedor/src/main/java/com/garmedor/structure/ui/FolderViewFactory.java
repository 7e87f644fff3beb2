/*
 * Creates a StructDeltaView for each folder comparison view requested, passing the parent and the
 * view index straight through.
 */
package com.garmedor.structure.ui;

import com.garmedor.ui.ViewFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * Factory of folder comparison views, registered as com.garmedor.structure.folderViewFactory.
 */
public class FolderViewFactory extends ViewFactory {

    @Override
    public StructDeltaView createDiffView(Composite parent, int viewIx) {
        return new StructDeltaView(parent, viewIx);
    }

    public String id() {
        // The id is the folder factory id constant inherited from ViewFactory.
        return FOLDER_VIEW_FACTORY_ID;
    }
}
