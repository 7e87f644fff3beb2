/*
 * Workbench action that opens an activation dialog on the window's shell when licensing is
 * enabled. If the user asked for an existing key in that dialog, it then shows the add-on dialog.
 */
package com.garmedor.ui.actions;

import com.garmedor.AddonInfoUtil;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.ActivateV3Dialog;
import com.norvabex.Distribution;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

public class ActivateV3Action extends Action implements ActionFactory.IWorkbenchAction {
    private IWorkbenchWindow wbWindow;

    /**
     * A null window is rejected with IllegalArgumentException, so run can rely on a window until
     * dispose clears it.
     */
    public ActivateV3Action(IWorkbenchWindow window) {
        if (window == null) {
            throw new IllegalArgumentException();
        }
        wbWindow = window;
        setId(ActionId.ACTIVATE_V3);
        setText(UIMsg.ActivateV3Action_text);
        setToolTipText(UIMsg.ActivateV3Action_toolTip);
    }

    @Override
    public void dispose() {
        // only drop the reference
        wbWindow = null;
    }

    @Override
    public void run() {
        // When licensing is disabled, the action does nothing.
        if (!Distribution.isLicensingEnabled()) { return; }

        // After dispose sets wbWindow to null, run becomes a no-op.
        if (wbWindow != null) {
            ActivateV3Dialog aboutDialog = new ActivateV3Dialog(wbWindow.getShell());
            aboutDialog.open();
            // The dialog is asked for the user's choice only after open() returns.
            if (aboutDialog.existingKeyRequested()) {
                AddonInfoUtil.showAddonDialog(wbWindow.getShell(), AddonInfoUtil.addonInfo());
            }
        }
    }
}
