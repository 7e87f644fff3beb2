/*
 * Action, in toolbar or menu form, that cancels the cancelable job of the active part's delta
 * view. On each part change, onProp moves from the old part's view to the new part's, so
 * CANCELABLE_JOB property events re-check enablement. The action is enabled only while that view
 * reports a non-null job. run cancels the job on a background thread.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Cancels the cancelable job of the active delta view.
 */
public class StopAction extends PartEventAction {

	/**
	 * Decides the id and, for the toolbar form, the STOP_32 image pair instead of the inherited
	 * images.
	 */
	private final boolean toolBar;

public StopAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolBar) {
		super(GarmeDorPlugin.getPluginId(), bundle, window, "StopAction.", 1);
		this.toolBar = toolBar;
		setId(toolBar ? "cancelTB" : "cancel");
		setActionDefinitionId("com.garmedor.ui.file.cancel");
	}

@Override
	public ImageDescriptor getImageDescriptor() {
		if (toolBar)
			return ImageCache.getImageDescriptor(ImageConst.STOP_32());
		return super.getImageDescriptor();
}

@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		// On OSX the toolbar form falls back to the inherited disabled image rather than
		// STOP_32_DL.
		if (toolBar && !OS.OSX)
			return ImageCache.getImageDescriptor(ImageConst.STOP_32_DL());
		return super.getDisabledImageDescriptor();
}

	private final IPropertyChangeListener onProp = new IPropertyChangeListener() {
		@Override
public void propertyChange(PropertyChangeEvent event) {
			String property = event.getProperty();
			if (DeltaView.CANCELABLE_JOB.equals(property)) {
				updateState();
			}
		}
	};

	@Override
	public void dispose() {
		// try/finally makes super.dispose run even if removing the listener throws.
		try {
			DeltaView dView = deltaView();
			if (dView != null) {
				dView.removePropertyListener(onProp);
			}
		}

		finally {
			super.dispose();
		}
	}

	private Job getCancelableJob() {
		DeltaView dView = deltaView();
		return dView != null ? dView.getCancelableJob() : null;
	}

	@Override
	public void run() {
		Job cancelableJob = getCancelableJob();
		if (cancelableJob != null)
			cancelInBackground(cancelableJob);
	}

	/**
	 * Cancels the given job on a daemon thread so the caller can return
	 * without waiting for the cancellation to finish.
	 */
	public static void cancelInBackground(final Job job) {
		// The thread is named after the job, for example "Cancel Compare" for a job named Compare.
		// Being a daemon, it does not keep the JVM alive while cancel runs.
		Thread cancelThread = new Thread(job::cancel, "Cancel " + job.getName());
		cancelThread.setDaemon(true);
		cancelThread.start();
	}

	@Override
	protected void updateState() {
		setEnabled(getCancelableJob() != null);
	}

	@Override
	protected void workbenchPartChanged(IWorkbenchPart newPart, IWorkbenchPart oldPart) {
		// Detaching from the old view before attaching to the new one keeps exactly one view
		// notifying this action.
		DeltaView dView = deltaView(oldPart);
		if (dView != null) {
			dView.removePropertyListener(onProp);
		}
		dView = deltaView(newPart);
		if (dView != null) {
			dView.addPropertyListener(onProp);
		}

		// Re-evaluated immediately, because the new view may already have a cancelable job before
		// any property event fires.
		updateState();
	}
}
