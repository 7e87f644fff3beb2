/*
 * A push-button action that opens the history-organizing dialog, parented to the shell of the
 * window it was built with.
 */
package com.garmedor.ui.actions;

import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.sessions.OrganizeHistoryDialog;

import org.eclipse.ui.IWorkbenchWindow;

public class OrganizeHistoryAction
    extends ResourceAction
{
    private IWorkbenchWindow window;

    public OrganizeHistoryAction(IWorkbenchWindow window) {
        super(GarmeDorPlugin.getPluginId(),
            Msg.constructedKeyBundle(),
            "OrganizeHistoryAction.",
            AS_PUSH_BUTTON);
        setId("organizeHistory");
        this.window=window;
    }

    public void dispose() {
    }

    /**
     * The window is never cleared, so the dialog can be opened at any time after construction.
     */
    public void run() {
        OrganizeHistoryDialog dialog=
            new OrganizeHistoryDialog(window.getShell());
        dialog.open();
    }
}
