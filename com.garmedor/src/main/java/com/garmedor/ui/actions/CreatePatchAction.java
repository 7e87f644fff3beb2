/*
 * Saves a text patch of the current delta view: run asks for patch settings in a dialog, then
 * generates the report on a background thread while a status-line progress monitor tracks it. The
 * thread field serves as the busy flag, and update keeps the action disabled while it is set. When
 * the worker finishes, it clears the field and queues update on the UI thread. After dispose drops
 * the view, update returns at once.
 */
package com.garmedor.ui.actions;

import com.garmedor.DocType;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.PatchConfig;
import com.garmedor.internal.PatchReportConfig;
import com.garmedor.internal.reports.TextPatchReporter;
import com.garmedor.internal.ui.dialogs.SavePatchDialog;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.StatusLineProgressMonitor;
import com.garmedor.ui.UiUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Arrays;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.IUpdate;

public class CreatePatchAction extends LicensedAction implements IUpdate
{
	/**
	 * Non-null while a patch worker exists; run and update both read it.
	 */
	private Thread			thread;
	private DeltaView		dView;

	private static final Logger	LOG = LoggerFactory.getLogger(CreatePatchAction.class);

	public CreatePatchAction(ResourceBundle bundle, DeltaView dView)
	{
		super(GarmeDorPlugin.getPluginId(),bundle,"CreatePatchAction.",IAction.AS_PUSH_BUTTON); //$NON-NLS-1$

		this.dView = dView;
		setId("createReportPatch"); //$NON-NLS-1$
		setActionDefinitionId("com.garmedor.ui.file.createReportPatch"); //$NON-NLS-1$
	}

	@Override
	public void dispose()
	{
		this.dView = null;
	}

	@Override
	public void run()
	{
		// Only one worker may exist at a time, so run throws while thread is set.
		if (thread != null)
		{
			throw new IllegalStateException("Creating patch already in progress."); //$NON-NLS-1$
		}

		Shell	shell = dView.getControl().getShell();
		SavePatchDialog	patchDlg = new SavePatchDialog(shell, SWT.NONE, dView.getInput().preferences());
		// A null result from open ends the action without starting a worker.
		if (patchDlg.open() == null)
		{
			return;
		}
		final PatchConfig	patchConfig = patchDlg.getPatchConfiguration();
		// The monitor is created synchronously on the UI thread because it is built from the view;
		// the null check in finally covers the case where none is returned.
		final IProgressMonitor pm = UiExecutor.instance().call(() -> StatusLineProgressMonitor.createInstance(dView));

		thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					PatchReportConfig config = PatchReportConfig.fromPatchConfig(patchConfig, pm);
					// The report covers just the view's single delta model and is written to the
					// file name taken from the dialog.
					TextPatchReporter tpReporter = new TextPatchReporter(config, Arrays.<IDeltaModel>asList(dView.deltaModel()), patchConfig.getFileName());
					tpReporter.generateReport();
				}
				catch(Throwable ex)
				{
					String	errMsg = NLS.bind("Couldn't create a patch: {0}", ex.getLocalizedMessage());
					// Failures are shown to the user and logged; the worker never rethrows them.
					UiUtil.showError(errMsg, ex);
					LOG.error(errMsg, ex);
				}
				finally
				{
					// Cleared in finally, and update() queued on the UI thread, so the action is
					// enabled again after success or failure.
					thread = null;
					UiExecutor.instance().asyncExec(null, CreatePatchAction.this::update);
					if (pm != null)
					{
						pm.done();
					}
				}
			}
		};
		thread.start();
	}

	@Override
	public void update()
	{
		if (dView == null)
		{
			return;
		}
		IDeltaDoc dDoc = dView.getInput();
		DocType docType = dDoc.docType(0);
		boolean enable = docType.isText();
		// Enabled only when no worker runs, the view is two-way and side 0 is text; for example, a
		// three-way view stays disabled even for text.
		setEnabled(thread == null && !dView.isThreeWay() && enable);
	}
}
