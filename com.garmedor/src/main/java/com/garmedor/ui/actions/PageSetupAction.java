/*
 * An action that opens the page setup dialog in the active workbench window. It hands the dialog
 * the print and print-preview actions looked up through the accessor. Like other part-driven
 * actions, it is enabled only while the active part adapts to DeltaView.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.ui.printing.dialogs.PageSetupDialog;
import com.garmedor.ui.printing.PageSetup;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 *          ui.actions.PageSetupAction.java
 *
 * Displays the page setup dialog.
 */
public class PageSetupAction
    extends PartEventAction
{
    public static void run(IAction actPrint, IAction actPreview) {
        // Uses the workbench's active window rather than this action's own window, so the static
        // form can be called without an instance.
        IWorkbenchWindow window=PlatformUI.getWorkbench().
            getActiveWorkbenchWindow();
        PageSetupDialog dialog=new PageSetupDialog(
            new SameShellProvider(window.getShell()),
            actPrint,
            actPreview);
        // When the dialog is not confirmed, the current page setup is cloned and the clone is set
        // back on the print boss. A CloneNotSupportedException is only printed, which leaves the
        // setup untouched.
        if (dialog.open()!=Window.OK) {
            try {
                PageSetup pageSetup=
                    App.instance().printBoss().getPageSetup().clone();
                App.instance().printBoss().setPageSetup(pageSetup);
            } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
            }
        }
    }

    IActionAccessor actAccessor;

    public PageSetupAction(ResourceBundle bundle,
        IWorkbenchWindow window, IActionAccessor actAccessor)
    {
        super(GarmeDorPlugin.getPluginId(),bundle,window,
            "PageSetupAction.",
            Action.AS_PUSH_BUTTON);
        setId("pageSetup");
        this.actAccessor=actAccessor;
        // Sets the enabled state from the part that was active at construction.
        updateState();
    }

    public void run() {
        run(actAccessor.getAction(ActionFactory.PRINT.getId()),
            actAccessor.getAction("printPreview"));
    }
}
