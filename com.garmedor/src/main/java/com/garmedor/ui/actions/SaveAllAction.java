/*
 * run saves through the active page and then calls updateState, which reads the same page again,
 * so both steps treat a missing window or page alike.
 */
package com.garmedor.ui.actions;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Saves every modified editor of the window's active page; enabled while one of them is dirty.
 */
public class SaveAllAction extends BaseSaveAction {

    public SaveAllAction(ResourceBundle resBundle, IWorkbenchWindow window) {
        super(resBundle, "SaveAllAction.", window);
        setActionDefinitionId("org.eclipse.ui.file.saveAll");
    }

    @Override
    public void run() {
        IWorkbenchPage page = getWorkbenchWindow() != null ? getWorkbenchWindow().getActivePage() : null;
        if (page != null) {
            // Passing false saves without asking the user to confirm each editor.
            page.saveAllEditors(false);
        }
        // Enablement is refreshed right after saving, so the action turns off once no dirty editor
        // remains, and with no page it is disabled.
        updateState();
    }

    @Override
    protected void updateState() {
        IWorkbenchPage page = getWorkbenchWindow() != null ? getWorkbenchWindow().getActivePage() : null;
        setEnabled(page != null && page.getDirtyEditors().length > 0);
    }
}
