/*
 * Shows a summary dialog for the deltas in a DeltaView, with page setup, print preview and print
 * buttons added. An anonymous dialog subclass maps two button kinds to local actions and sends
 * print and preview through the application's print service. Each print operation it creates also
 * gets the view's file tag values. Dispose clears the view reference, so run works only before
 * dispose.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.ui.dialogs.DeltaSummaryDialog;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.StatusLineProgressMonitor;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.printing.HeaderFooterPrintOp;
import com.garmedor.ui.printing.IPrinter;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.actions.ActionFactory;

public class CompareSummaryAction extends LicensedAction
{
	public CompareSummaryAction(ResourceBundle bundle, final DeltaView dView)
	{
		super(GarmeDorPlugin.getPluginId(), bundle, "CompareSummaryAction.", 1);

		setId("compareSummary");
		setActionDefinitionId("com.garmedor.ui.file.compareSummary");
		this.dView = dView;

	}

	@Override
	public void dispose()
	{
		dView = null;
	}
	
	@Override
	public void run()
	{
		DeltaSummaryDialog dlgSummary = 
				new DeltaSummaryDialog(dView.getControl().getShell())
		{
			// Passes the print and preview actions to the page setup code.
			private final IAction actPageSetup = new Action() {
				@Override
				public void run()
				{
					PageSetupAction.run(actPrint, actPreview);
				}
			};

			final IAction actPreview = new Action() {
				@Override
				public void run()
				{
					// Calls runWithEvent with a null event, so both entry points reach
					// printPreview.
					runWithEvent(null);
				}

				@Override
				public void runWithEvent(Event e)
				{
					printPreview(e);
				}
			};

			final IAction actPrint = new Action() {
				@Override
				public void run()
				{
					// Calls runWithEvent with a null event, so both entry points reach print.
					runWithEvent(null);
				}

				@Override
				public void runWithEvent(Event e)
				{
					print(e);
				}
			};

			@Override
			protected IAction createButtonAction(int kind)
			{

				// Kind 2 gives page setup and kind 4 gives print; any other kind uses the base
				// dialog's action.
				switch (kind)
				{
					case 2:
						return actPageSetup;
					case 4:
					{
						// mirror the enablement of the workbench print action
						IAction actSourcePrint = UiUtil.actionAccessor().getAction(ActionFactory.PRINT.getId());
						// Enablement is copied only when the button is created, so later changes
						// to the workbench action are not picked up.
						actPrint.setEnabled(actSourcePrint.isEnabled());
						return actPrint;
					}

					default:
						return super.createButtonAction(kind);
				}
			}
			
			@Override
			protected HeaderFooterPrintOp createPrintOp(IPrinter printer, IProgressMonitor monitor)
			{
				HeaderFooterPrintOp printOp = super.createPrintOp(printer, monitor);
				// The base method may return null; the tag values are skipped then and null is
				// returned.
				if (printOp != null)
					dView.printFileTagValues(printOp);
				return printOp;
			}
			
            final void print(Event e)
            {
                // Progress goes to a monitor created for the view.
                App.instance().printBoss().print(this, StatusLineProgressMonitor.createInstance(dView), true);
            }

            final void printPreview(Event e)
            {
                    App.instance().printBoss().printPreview(this, actPageSetup, actPrint);
            }

		};
		
		// The view's delta model supplies the summary data before the dialog opens.
		dlgSummary.setDiffSummaryProvider(dView.deltaModel());
		dlgSummary.open();
	}
	
	/**
	 * Set in the constructor and cleared by dispose.
	 */
	DeltaView dView;

}
