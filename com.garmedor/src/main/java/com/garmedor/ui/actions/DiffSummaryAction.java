/*
 * Shows a comparison-summary dialog for the diff view and lets the user print it, preview it or
 * set up the page from there. run builds an anonymous DiffSummaryDialog subclass holding three
 * inner actions for page setup, print and preview. Print and preview go through the application's
 * print boss, and each print operation is given the view's file tag values. The summary data comes
 * from the view's delta model, which is set before the dialog opens.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.ui.dialogs.DiffSummaryDialog;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.printing.HeaderFooterPrintOp;
import com.garmedor.ui.printing.IPrinter;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.actions.ActionFactory;

public class DiffSummaryAction extends LicensedAction {
    DiffView dView;

    public DiffSummaryAction(ResourceBundle strings, DiffView dView) {
        super(GarmeDorPlugin.getPluginId(), strings, "DiffSummaryAction.", IAction.AS_PUSH_BUTTON);
        setId("comparisonSummary");
        setActionDefinitionId("com.garmedor.ui.file.diffSummary");
        this.dView = dView;
    }

    @Override
    public void run() {
        DiffSummaryDialog sumDlg = new DiffSummaryDialog(dView.getControl().getShell()) {

            // Page setup gets the print and preview actions so it can hand them on. The two fields
            // are read only when this action runs, so they are assigned by then even though they
            // are declared below.
            private final IAction actPageSetup = new Action() {
                @Override
                public void run() {
                    PageSetupAction.run(actPrint, actPreview);
                }
            };
            
            // run passes a null event to runWithEvent, so both entry points end in print. The
            // event is never used there.
            final IAction actPrint = new Action() {
                @Override
                public void run() {
                    runWithEvent(null);
                }

                @Override
                public void runWithEvent(Event ignored) {
                    print(ignored);
                }
            };
            
            final IAction actPreview = new Action() {
                @Override
                public void run() {
                    runWithEvent(null);
                }

                @Override
                public void runWithEvent(Event ignored) {
                    printPreview(ignored);
                }

            };
            
            @Override
            protected IAction createButtonAction(final int id) {
                // 2: page setup button, 4: print button
                switch (id) {
                    case 2:
                        return actPageSetup;
                    // The print button copies the enabled state of the workbench Print action when
                    // the button action is requested. Later changes to that action are not
                    // tracked.
                    case 4: {
                        IAction act = UiUtil.actionAccessor().getAction(ActionFactory.PRINT.getId());
                        actPrint.setEnabled(act.isEnabled());
                        return actPrint;
                    }
                }
                return super.createButtonAction(id);
            }

            @Override
            protected HeaderFooterPrintOp createPrintOp(IPrinter printer,
                    IProgressMonitor mon) {
                HeaderFooterPrintOp printOp = super.createPrintOp(printer, mon);
                // The superclass may return null. Tag values are added only to a real operation,
                // and null is passed back unchanged.
                if(printOp != null) {
                    dView.printFileTagValues(printOp);
                }
                return printOp;
            }
            
            final void print(Event e) {
                App.instance().printBoss().print(this, null, true);
            }

            final void printPreview(Event e) {
                // Preview gets the page setup and print actions so it can offer both.
                App.instance().printBoss().printPreview(this, actPageSetup, actPrint);
            }
        };
        // The provider is set before open so the dialog has its data when it is shown.
        sumDlg.setDiffSummaryProvider(dView.deltaModel());
        sumDlg.open();
    }
    
}
