/*
 * Passes delta model events from any thread to the view's display thread and reacts there when a
 * comparison starts or ends. At the start it registers the job as the view's cancelable job, marks
 * the input document as working and fires the comparing and COMPARE_STARTED notifications. At the
 * end it undoes those steps, refreshes the summary and actions, and records a completed
 * comparison. Subclasses can override uiHandleEvent to handle more event types.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.DeltaDoc;
import com.garmedor.DeltaModelEvent;
import com.garmedor.ScriptBoss;
import com.garmedor.interfaces.IDeltaModelListener;
import com.norvabex.garmedor.promo.PromoAudienceTracker;
import com.norvabex.ui.concurrency.UiExecutor;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Control;

public class DeltaModelListener implements IDeltaModelListener
{
	protected final DeltaView dView;

	public DeltaModelListener(DeltaView dView)
	{
		this.dView = dView;
	}

	protected DeltaView deltaView()
	{
		return dView;
	}

	public void handleEvent(final DeltaModelEvent event)
	{
		final Control ctlView = dView.getControl();
		// Drops the event if the view is already gone, because a disposed control can no longer
		// supply its display.
		if (ctlView.isDisposed())
			return;

		UiExecutor.instance().asyncExec(
				ctlView.getDisplay(),
				new Runnable()
				{
					public void run()
					{
						// Checked again on the UI thread, since the control may be disposed
						// between scheduling and running.
						if (ctlView.isDisposed())
							return;

						uiHandleEvent(event);
					}
				});
	}

	public void dispose()
	{
	}

	public void installInputListeners(boolean install)
	{
	}

	protected void onBeginCompare(Job job)
	{
		dView.setCancelableJob(job);

		// Throws ClassCastException if the view's input is not a DeltaDoc.
		DeltaDoc dDoc = (DeltaDoc) dView.getInput();
		dDoc.setWorking(true, "compare");
		dDoc.fireComparing();
		App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_STARTED, null, dDoc);
	}

	protected void onEndCompare(Object resultDetail)
	{
		dView.setCancelableJob(null);
		dView.controller().updateComparisonSummary();

		DeltaDoc dDoc = (DeltaDoc) dView.getInput();
		dDoc.setWorking(false, null);
		dDoc.fireDone();
		App.instance().scriptBoss().fireEvent(ScriptBoss.Event.COMPARE_ENDED, null, dDoc);

		dView.controller().updateActions();

		PromoAudienceTracker.recordComparisonCompleted();
	}

	public String taskDescription()
	{
		return "";
	}

	/**
	 * Returns true only for BEGIN_COMPARE and END_COMPARE; any other type falls through and
	 * returns false.
	 */
	protected boolean uiHandleEvent(DeltaModelEvent event)
	{
		boolean handled = false;

		switch (event.getType())
		{
		case BEGIN_COMPARE:
			// For BEGIN_COMPARE the event detail must be the Job doing the comparison.
			onBeginCompare((Job) event.getDetail());
			handled = true;
			break;

		case END_COMPARE:
			onEndCompare(event.getDetail());
			handled = true;
			break;

		default:
			// NOOP
		}

		return handled;
	}
}
