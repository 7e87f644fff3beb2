/*
 * Help > About action. The constructor requires a window, registers the action under the standard
 * About ids and inserts the product display name into the workbench's About texts. run opens
 * AboutDialog on that window's shell; after dispose drops the window, run does nothing.
 */
package com.garmedor.ui.actions;

import com.garmedor.ProductVersion;
import com.garmedor.internal.ui.dialogs.AboutDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Help &gt; About: opens the product's {@link AboutDialog} with version, edition and licence state.
 */
@SuppressWarnings("restriction")
public class AboutAction extends Action implements ActionFactory.IWorkbenchAction {
    private IWorkbenchWindow wbWindow;

    public AboutAction(IWorkbenchWindow window) {
        // A null window is rejected at construction, so run never needs to handle one before
        // dispose.
        if (window == null) {
            throw new IllegalArgumentException();
        }
        wbWindow = window;
        setId(ActionFactory.ABOUT.getId());
        setActionDefinitionId("org.eclipse.ui.help.aboutAction"); //$NON-NLS-1$
        String name = ProductVersion.displayName();
        // NLS.bind fills the workbench message's placeholder with the product name for the label
        // and the tooltip.
        setText(NLS.bind(WorkbenchMessages.AboutAction_text, name));
        setToolTipText(NLS.bind(WorkbenchMessages.AboutAction_toolTip, name));
    }

    @Override
    public void dispose() {
        wbWindow = null;
    }

    @Override
    public void run() {
        if (wbWindow != null) {
            new AboutDialog(wbWindow.getShell()).open();
        }
    }
}
