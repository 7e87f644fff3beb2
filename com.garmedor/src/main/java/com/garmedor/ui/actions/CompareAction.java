/*
 * Starts a comparison in a DeltaView, and in its toolbar form it also becomes a stop button while
 * the view has a cancelable job. workbenchPartChanged follows the active part: it attaches a
 * ComparisonObserver to the comparison held as the view's history entry, and observeView tracks
 * the view itself. Both paths lead to busy or updateStopping, which set the enabled state, tooltip
 * and alternate icon. The menu form is disabled while an operation runs, while the toolbar form
 * stays enabled so it can stop. dispose detaches both listeners.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.chrome.toolbar.IToolbarAlternateIcon;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.script.Comparison;
import com.garmedor.internal.script.ComparisonObserver;
import com.garmedor.internal.script.ComparisonOp;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class CompareAction extends PartEventAction implements IToolbarAlternateIcon {

	public CompareAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolbar) {
		super(GarmeDorPlugin.getPluginId(), bundle, window, "CompareAction.", AS_PUSH_BUTTON);
		// toolbar is set before setId chooses the id. The tooltip read here is the one set up by
		// the superclass constructor, and it is kept so setStopping can restore it.
		this.toolbar = toolbar;
		this.compareToolTip = getToolTipText();
		setId(toolbar ? "compareTB" : "compare");
		setActionDefinitionId("com.garmedor.ui.file.compare");
	}

	@Override
	public ImageDescriptor alternateIconDescriptor() {
		return StopButtonIcon.descriptor();
	}

	@Override
	public boolean showsAlternateIcon() {
		// The stop icon is shown only in the toolbar form, and only while stopping is true.
		return toolbar && stopping;
	}

	/**
	 * Registered and dispatched operations count as busy, while completed, cancelled and failed
	 * ones count as idle.
	 */
	private final ComparisonObserver onComparison = new ComparisonObserver() {
		@Override public void operationRegistered (Comparison comparison, ComparisonOp operation) { busy(true); }
		@Override public void operationDispatched (Comparison comparison, ComparisonOp operation) { busy(true); }
		@Override public void operationCompleted  (Comparison comparison, ComparisonOp operation, String result)  { busy(false); }
		@Override public void operationCancelled  (Comparison comparison, ComparisonOp operation, String result, String reason) { busy(false); }
		@Override public void operationFailed     (Comparison comparison, ComparisonOp operation, String result, String reason) { busy(false); }

		// The reference is cleared only if the closed comparison is the observed one, so a later
		// detach never calls removeObserver on it.
		@Override public void comparisonClosed(Comparison comparison) {
			if(observedComparison == comparison)
				observedComparison = null;
		}
	};

	private Comparison observedComparison;

	private boolean toolbar;
	/**
	 * volatile makes a write from one thread visible to readers on another.
	 */
	private volatile boolean stopping;
	private final String compareToolTip;

	/**
	 * Only the CANCELABLE_JOB property triggers a refresh; other view properties are ignored.
	 */
	private final IPropertyChangeListener onCancelableJob = (event) -> {
		if(DeltaView.CANCELABLE_JOB.equals(event.getProperty()))
			updateStopping();
	};
	private DeltaView observedView;

	/**
	 * The toolbar form stays enabled in both states, and its stop state is read again from the
	 * view rather than taken from working. In the menu form, enabled is !working:
	 * operationDispatched disables it and operationCompleted enables it again.
	 */
	private void busy(boolean working) {
		if(toolbar) {
			setEnabled(true);
			updateStopping();
		} else {
			setEnabled(!working);
		}
	}

	private void updateStopping() {
		DeltaView dView = observedView;
		setStopping(dView != null && dView.getCancelableJob() != null);
	}

	private void setStopping(boolean value) {
		// This does nothing for the menu form or when the value is unchanged, so the event fires
		// only on a real change. For example, going from false to true sets the stop tooltip and
		// fires toolbarAlternateIcon with old value false and new value true.
		if(!toolbar || stopping == value)
			return;
		stopping = value;
		setToolTipText(value ? "Stop Comparison (Esc)" : compareToolTip);
		firePropertyChange("toolbarAlternateIcon", !value, value);
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		if(toolbar) return ImageCache.getImageDescriptor(ImageConst.COMPARE_32());
		return super.getImageDescriptor();
	}

	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		if(toolbar && !OS.OSX)
			return ImageCache.getImageDescriptor(ImageConst.COMPARE_32_DL());
		return super.getDisabledImageDescriptor();
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		super.partActivated(part);
		updateEnabled(part);
		// Activating a DeltaView starts observing it. Activating any other part keeps the
		// previously observed view.
		DeltaView dView = deltaView(part);
		if(dView != null) {
			observeView(dView);
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
		super.partDeactivated(part);
		updateEnabled(part);
	}

	@Override
	public void dispose() {
		// Both listeners are removed before super.dispose, so no further callbacks reach this
		// action.
		detachComparisonObserver();
		observeView(null);
		super.dispose();
	}
	
	private void observeView(DeltaView dView) {
		// The same view means nothing to do, which keeps the listener from being added twice. The
		// listener is added only in the toolbar form, but removal is tried for any previous view.
		if(observedView == dView) return;
		if(observedView != null) observedView.removePropertyListener(onCancelableJob);
		observedView = dView;
		if(dView != null && toolbar) {
			dView.addPropertyListener(onCancelableJob);
		}
		updateStopping();
	}
	
	private void attachComparisonObserver(DeltaView dView) {
		Comparison cmp = comparisonOf(dView);
		// If the comparison is the same one, including when both are null, the existing
		// registration is kept.
		if(cmp == observedComparison) return;
		detachComparisonObserver();
		if(cmp != null) {
			cmp.addObserver(onComparison);
			observedComparison = cmp;
		}
	}

	private void detachComparisonObserver() {
		if(observedComparison != null) {
			observedComparison.removeObserver(onComparison);
			observedComparison = null;
		}
	}
	
	private static Comparison comparisonOf(DeltaView dView) {
		if(dView == null) return null;
		IDeltaDoc input = dView.getInput();
		if(input == null) return null;
		// Only a history entry that is a Comparison counts; null or any other type gives null.
		Object he = input.getHistoryEntry();
		return he instanceof Comparison ? (Comparison)he : null;
	}

	@Override
	public void run() {
		DeltaView dView = deltaView(activePart());
		// The toolbar form falls back to the last observed view when the active part is not a
		// DeltaView.
		if(dView == null && toolbar) dView = observedView;
		if(dView == null) {
			setEnabled(false);
			return;
		}
		// In the toolbar form, a pending cancelable job is cancelled instead of starting a new
		// comparison. A working input without a cancelable job makes the click do nothing.
		if(toolbar) {
			Job cancelable = dView.getCancelableJob();
			if(cancelable != null) {
				StopAction.cancelInBackground(cancelable);
				return;
			}
			if(dView.getInput() != null && dView.getInput().isWorking())
				return;
		}
		dView.compare();
	}

	private void updateEnabled(IWorkbenchPart part) {
		DeltaView dView = deltaView(part);
		// The toolbar form is enabled for any DeltaView, while the menu form is enabled only when
		// the input is not working.
		if(dView != null) setEnabled(toolbar || !dView.getInput().isWorking());
		else setEnabled(false);
	}

	@Override
	protected void workbenchPartChanged(IWorkbenchPart part, IWorkbenchPart prev) {
		// A non-DeltaView part detaches the comparison observer and stops observing the view. A
		// null part does the same.
		if(part != null) {
			DeltaView dView = deltaView(part);
			if(dView != null) attachComparisonObserver(dView);
			else detachComparisonObserver();
			observeView(dView);
		} else {
			detachComparisonObserver();
			observeView(null);
		}
	}

}
