package com.garmedor.product.application.internal;

import com.garmedor.ui.CompareView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The perspective com.garmedor.product.application.garmeDorPerspective: the editor area for the
 * Welcome page, compare and script editors, compare views stacked above it and the console below.
 */
public class GarmeDorPerspective implements IPerspectiveFactory {

    @Override
    public void createInitialLayout(IPageLayout layout) {
        String editorArea = layout.getEditorArea();
        layout.setEditorAreaVisible(true);

        IFolderLayout compare = layout.createFolder("com.garmedor.compareViews", IPageLayout.TOP, 0.5f, editorArea);
        compare.addPlaceholder(CompareView.ID + ":*");

        IFolderLayout bottom = layout.createFolder("com.garmedor.bottom", IPageLayout.BOTTOM, 0.75f, editorArea);
        bottom.addPlaceholder("org.eclipse.ui.console.ConsoleView");
        bottom.addPlaceholder("com.garmedor.internal.script.ui.ScriptGalleryView");
    }
}
