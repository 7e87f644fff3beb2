/*
 * Prints the active DeltaView through the print boss and reports progress on the status line. The
 * action is enabled only for a printable view that is not an image. Off OS X, printing also
 * requires an installed printer.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.StatusLineProgressMonitor;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.printing.IPrintable;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 *          ui.actions.PrintAction.java
 *
 */
public class PrintAction
    extends PartEventAction
{
    /**
     * A printer counts as present when getPrinterData(true) returns non-null data.
     */
    public static boolean hasPrinter() {
        if (App.instance().printBoss().getPrinterData(true)!=null) {
            return true;
        }
        return false;
    }

    public PrintAction(ResourceBundle bundle, IWorkbenchWindow window)
    {
        super(GarmeDorPlugin.getPluginId(),bundle,window,
            "PrintAction.",
            Action.AS_PUSH_BUTTON);
        setId(ActionFactory.PRINT.getId());
        updateState();
    }

    public void run() {
        // Off OS X the printer check is repeated when the action runs, because a printer may have
        // been removed since the last state update.
        if (!OS.OSX&&!hasPrinter()) {
            UiUtil.showError(
                "There are no printers installed. Please install at least one printer, then try printing again.");
            return;
        }
        DeltaView dView=deltaView();
        IProgressMonitor pm=StatusLineProgressMonitor.createInstance(dView);
        // Relies on updateState having disabled the action unless a printable, non-image DeltaView
        // is active.
        IPrintable printable=(IPrintable)dView;
        App.instance().printBoss().print(printable,pm,true);
    }

    protected void updateState() {
        DeltaView dView=deltaView();
        // For example, on OS X a printable text view enables the action without any printer
        // lookup. Elsewhere the same view stays disabled when hasPrinter is false.
        boolean enabled=(dView instanceof IPrintable &&
            dView.docType()!=DocType.IMAGE);
        if (enabled) {
            if (!OS.OSX) {
                enabled=hasPrinter();
            }
        }
        setEnabled(enabled);
    }
}
