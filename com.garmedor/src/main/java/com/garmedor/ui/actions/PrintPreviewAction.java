/*
 * Opens a print preview of the active printable view. The preview gets the page-setup and print
 * actions, looked up by id through the accessor.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.printing.IPrintable;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 *          ui.actions.PrintPreviewAction.java
 *
 */
public class PrintPreviewAction
    extends PartEventAction
{
    IActionAccessor actAccessor;

    public PrintPreviewAction(ResourceBundle bundle,
        IWorkbenchWindow window, IActionAccessor actAccessor)
    {
        super(GarmeDorPlugin.getPluginId(),bundle,window,
            "PrintPreviewAction.",
            Action.AS_PUSH_BUTTON);
        setId("printPreview");
        this.actAccessor=actAccessor;
        updateState();
    }

    public void run() {
        // The cast relies on updateState having enabled the action only for an IPrintable view.
        IPrintable printable=(IPrintable)deltaView();
        App.instance().printBoss().printPreview(printable,
            actAccessor.getAction("pageSetup"),
            actAccessor.getAction(ActionFactory.PRINT.getId()));
    }

    protected void updateState() {
        DeltaView dView=deltaView();
        boolean enabled=(dView instanceof IPrintable &&
            dView.docType()!=DocType.IMAGE);
        if (enabled) {
            // Unlike PrintAction, the printer check here applies on every OS, OS X included.
            enabled=PrintAction.hasPrinter();
        }
        setEnabled(enabled);
    }
}
