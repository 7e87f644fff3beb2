/*
 * Saves a JSON snapshot report of the current delta document for the roles chosen in a dialog. run
 * collects the file name and roles and passes them to createAndSave, which generates the report on
 * a background thread with a status-line progress monitor. The thread field marks work in
 * progress. When the worker finishes, it fires REPORT_ENDED, clears the field and queues update on
 * the UI thread. Errors are logged and reported in a dialog posted to the UI thread, and dispose
 * clears the view so these callbacks skip their UI work.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.ScriptBoss;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.internal.reports.JsonReporter;
import com.garmedor.internal.reports.Linked;
import com.garmedor.internal.reports.ReportException;
import com.garmedor.internal.ui.dialogs.SnapshotFileDialog;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.StatusLineProgressMonitor;
import com.norvabex.StringUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.IUpdate;

public class CreateReportJsonAction extends ResourceAction implements IUpdate
{
	private DeltaView	view;
	private Thread		thread;

	private static final Logger	LOG = LoggerFactory.getLogger(CreateReportJsonAction.class);

	public CreateReportJsonAction(ResourceBundle bundle, DeltaView view)
	{
		super(GarmeDorPlugin.getPluginId(),bundle,"CreateReportJsonAction.",IAction.AS_PUSH_BUTTON); //$NON-NLS-1$

		this.view = view;
		setId("createReportJson"); //$NON-NLS-1$
		setActionDefinitionId("com.garmedor.ui.file.createReportJson"); //$NON-NLS-1$
	}

	/**
	 * Starts a worker unconditionally, because the busy check is in run.
	 */
	public void createAndSave(String filename, Set<Role> roles)
	{
		// The document is captured before the worker starts, so the worker keeps using it even if
		// the view is disposed meanwhile.
		final IDeltaDoc doc = this.view.getInput();
		final IProgressMonitor pm = UiExecutor.instance().call(() -> StatusLineProgressMonitor.createInstance(this.view));

		this.thread = new Thread() {
			@Override
			public void run()
			{
				try
				{
					// Fixed settings are FOLDER, JSON, Linked.NONE, UTF-8 and false; only the
					// roles and the progress monitor vary between runs.
					TagReportConfig config = new TagReportConfig(DocType.FOLDER, TagReportConfig.Format.JSON, roles, Linked.NONE, "UTF-8", false, pm);
					// Only diff model 0 of the document is reported.
					JsonReporter reporter = new JsonReporter(config, Arrays.asList(doc.diffModel(0)), filename);
					reporter.generateReport();
				}
				catch (ReportException ex)
				{
					// A ReportException is logged together with its cause, and any other Throwable
					// is logged without one; both paths show the same dialog.
					LOG.error("Creating a snapshot failed: " + ex + ", cause: " + ex.getCause());
					CreateReportJsonAction.this.showError(ex);
				}
				catch (Throwable ex)
				{
					LOG.error("Creating a snapshot failed: " + ex);
					CreateReportJsonAction.this.showError(ex);
				}
				finally
				{
					// REPORT_ENDED is fired on the worker thread whether the report succeeded or
					// failed, and always before the busy flag is cleared.
					App.instance().scriptBoss().fireEvent(ScriptBoss.Event.REPORT_ENDED, null, doc);
					// Reset in finally, and update() queued on the UI thread to enable the action
					// again (unless the view was disposed meanwhile).
					CreateReportJsonAction.this.thread = null;
					UiExecutor.instance().asyncExec(null, () -> {
						if (CreateReportJsonAction.this.view != null)
							update();
					});
					if (pm != null)
					{
						pm.done();
					}
				}
			}
		};
		this.thread.start();
	}

	@Override
	public void dispose()
	{
		this.view = null;
	}

	/**
	 * Called from the worker, so the dialog is posted to the UI thread; view is read when the task
	 * runs, and the dialog is skipped if the view was disposed by then.
	 */
	private void showError(Throwable ex)
	{
		UiExecutor.instance().asyncExec(null, () -> {
			DeltaView v = this.view;
			if (v != null)
				MessageDialog.openError(v.getControl().getShell(), "Create Snapshot", "Creating a snapshot failed: " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	@Override
	public void run()
	{
		String filename;
		Set<Role> roles;

		if (this.thread != null)
		{
			throw new IllegalStateException("Creating patch already in progress."); //$NON-NLS-1$
		}

		Shell	shell = this.view.getControl().getShell();
		IDeltaDoc doc = this.view.getInput();
		SnapshotFileDialog dlg = new SnapshotFileDialog(shell, SWT.SAVE, doc.preferences(), doc.roles());

		filename = dlg.open();
		// An empty result from the dialog ends the action without starting a worker.
		if (StringUtil.isEmpty(filename))
		{
			return;
		}

		// The roles are read from the dialog after it closes and then passed unchanged to the
		// worker.
		roles = dlg.roles();
		createAndSave(filename, roles);
	}

	@Override
	public void update()
	{
		IDeltaDoc dDoc = this.view.getInput();
		DocType docType = dDoc.docType(0);
		// Both text and structure documents qualify here; a three-way view or a running worker
		// still disables the action.
		boolean enable = docType.isText() || docType.isStructure();
		setEnabled(this.thread == null && !this.view.isThreeWay() && enable);
	}
}
