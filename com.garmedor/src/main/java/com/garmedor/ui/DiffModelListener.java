/*
 * Passes differencer model events to the view's display thread with an asynchronous call, and
 * drops them once the view's control is disposed. A begin-compare event registers the compare job
 * as cancelable and marks the document as working. An end-compare event clears the job, refreshes
 * the summary and actions, and marks the document done. Other event types reach uiHandleEvent,
 * where subclasses can handle them.
 */
package com.garmedor.ui;

import com.garmedor.DiffDoc;
import com.garmedor.DiffModelEvent;
import com.garmedor.interfaces.IDiffModelListener;
import com.norvabex.ui.concurrency.UiExecutor;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;

/**
 * Listener for differencer events. {@link com.garmedor.DiffModelEvent}.
 */
public class DiffModelListener implements IDiffModelListener {
	protected final DiffView dView;

	public DiffModelListener(DiffView dView) {
		this.dView = dView;
	}

	/**
	 * @return the diff view
	 */
	protected DiffView deltaView() {
		return dView;
	}

	/**
	 * Consume any delta event from the differencer
	 * 
	 * @param event
	 */
	@Override
	public void handleEvent(final DiffModelEvent event) {
		final Control ctlView = dView.getControl();

		// No UI work is scheduled for a view that is already disposed.
		if (ctlView.isDisposed()) {
			return;
		}

		// handle the event on the UI thread
		UiExecutor.instance().asyncExec(ctlView.getDisplay(),
				new Runnable() {
					@Override
					public void run() {
						// Checked again because the control can be disposed between scheduling and
						// running.
						if (ctlView.isDisposed()) {
							return;
						}
						uiHandleEvent(event);
					}
				});
	}// end handleEvent()

	public void dispose() {
	}

	public void installInputListeners(boolean install) {
	}

	protected void onBeginCompare(Job job) {
		dView.setCancelableJob(job);
		DiffDoc dDoc = (DiffDoc) dView.getInput();
		dDoc.setWorking(true, "compare"); 
		dDoc.fireComparing();
	}// end onBeginCompare()

	protected void onEndCompare() {
		dView.setCancelableJob(null);

		// The summary is refreshed before the document reports that it is done.
		dView.controller().updateComparisonSummary();

		DiffDoc dDoc = (DiffDoc) dView.getInput();
		dDoc.setWorking(false, null);
		dDoc.fireDone();

		dView.controller().updateActions();

	}// end onEndCompare()

	public String taskDescription() {
		return "";
	}

	protected boolean uiHandleEvent(DiffModelEvent event) {
		boolean handled = false;

		switch (event.getType()) {
		case BEGIN_COMPARE:
			// The detail of a BEGIN_COMPARE event is cast to the Job that runs the comparison.
			onBeginCompare((Job) event.getDetail());
			handled = true;
			break;
		case END_COMPARE:
			onEndCompare();
			handled = true;
			break;
		default:
			break;
		}

		// True only for the two compare events, so overriding code can tell whether the base class
		// handled the event.
		return handled;
	}// end uiHandleEvent()
}
