/*
 * Reports progress per workbench part on a shared status line, showing only the active part's
 * task. createInstance stores one StatusLineManager on the active window's shell, records the new
 * monitor in the static part2monitor map (the newest monitor for a part replaces the older one)
 * and returns it wrapped in a ProgressMonitorProxy for the view's control. Each monitor keeps its
 * own task name, total, worked count and cancel flag, and forwards every call to the manager. The
 * manager applies calls only for the active part, and on each part switch it ends the status
 * line's progress and replays the new active part's saved state.
 */
package com.garmedor.ui;

import com.norvabex.ui.swt.ProgressMonitorProxy;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class StatusLineProgressMonitor implements IProgressMonitor {
	/**
	 * Holds the status line's own progress monitor in pm while the active part runs a non-message
	 * task; pm is null otherwise.
	 */
	static class StatusLineManager {
		private IWorkbenchPart activePart;
		private IProgressMonitor pm;
		private final IStatusLineManager statusLine;

		public StatusLineManager(IWorkbenchWindow window, IStatusLineManager statusLine) {
			this.statusLine = statusLine;

			// Both activation and deactivation query the service's active part again instead of
			// using the listener argument.
			IPartService partService = window.getPartService();
			updateActivePart(partService);
			partService.addPartListener(new IPartListener() {
				@Override
				public void partActivated(IWorkbenchPart part) {
					updateActivePart(partService);
				}

				@Override
				public void partBroughtToTop(IWorkbenchPart part) {}

				@Override
				public void partClosed(IWorkbenchPart part) {}

				@Override
				public void partDeactivated(IWorkbenchPart part) {
					updateActivePart(partService);
				}

				@Override
				public void partOpened(IWorkbenchPart part) {}
			});
		}

		public synchronized void beginTask(StatusLineProgressMonitor monitor, String taskName, int totalWork) {
			// Calls from inactive parts are ignored here; their state is kept in the monitor and
			// replayed when the part becomes active.
			if (monitor.getPart() == getActivePart()) {
				if (monitor.isMessageOnly()) {
					statusLine.setMessage(taskName == null ? "" : taskName); //$NON-NLS-1$
				} else {
					pm = statusLine.getProgressMonitor();
					pm.beginTask(taskName, totalWork);
					statusLine.setCancelEnabled(true);
				}
			}
		}

		public synchronized void done(StatusLineProgressMonitor monitor) {
			IWorkbenchPart part = monitor.getPart();
			// A done call from a monitor that a newer one for the same part has replaced is
			// ignored, so it cannot end the newer task.
			if (part2monitor.get(part) != monitor)
				return;
			if (part == getActivePart()) {
				if (pm != null) {
					pm.done();
					pm = null;
				}
			}

			// part2monitor is static and shared by all managers; here it is guarded by this
			// manager's lock.
			part2monitor.remove(part);
		}

		private synchronized IWorkbenchPart getActivePart() {
			return activePart;
		}

		private synchronized boolean isCanceled(StatusLineProgressMonitor pm) {
			// Counts as canceled only for the active part, and only while the status line's
			// monitor exists and reports cancellation.
			return pm.getPart() == getActivePart() && this.pm != null && this.pm.isCanceled();
		}

		private synchronized void setActivePart(IWorkbenchPart activePart) {
			if (this.activePart != activePart) {
				IWorkbenchPart oldActivePart = this.activePart;
				this.activePart = activePart;

				// Copies the status line's cancel state into the outgoing part's monitor, so a
				// cancel made there is not lost on a part switch.
				if (oldActivePart != null) {
					StatusLineProgressMonitor monitor = part2monitor.get(oldActivePart);
					if (monitor != null && this.pm != null)
						monitor.setCanceled(this.pm.isCanceled());
				}

				if (pm != null) {
					pm.done();
					pm = null;
					statusLine.setCancelEnabled(false);
				}

				StatusLineProgressMonitor pm2 =
					activePart == null
						? null
						: part2monitor.get(activePart);
				// Replays the incoming part's unfinished task. Message-only monitors show the task
				// name; others restart progress, for example a total of 100 with 40 worked resumes
				// at 40, and carry over the cancel flag.
				if (pm2 != null && !pm2.isDone()) {
					if (pm2.isMessageOnly()) {
						String taskName = pm2.getTaskName();
						statusLine.setMessage(taskName == null ? "" : taskName); //$NON-NLS-1$
					} else {
						this.pm = statusLine.getProgressMonitor();
						this.pm.beginTask(pm2.getTaskName(), pm2.getTotalWork());
						this.pm.worked(pm2.getWorked());
						this.pm.setCanceled(pm2.isCanceled());
						statusLine.setCancelEnabled(true);
					}
				}
			}
		}

		public synchronized void setCanceled(StatusLineProgressMonitor monitor, boolean canceled) {
			if (monitor.getPart() == getActivePart() && pm != null)
				pm.setCanceled(canceled);
		}

		public synchronized void setTaskName(StatusLineProgressMonitor monitor, String taskName) {
			if (monitor.getPart() == getActivePart()) {
				if (monitor.isMessageOnly()) {
					statusLine.setMessage(taskName == null ? "" : taskName); //$NON-NLS-1$
				} else if (pm != null)
					pm.setTaskName(taskName);
			}
		}

		/**
		 * Called from the constructor and from the part listener whenever activation changes.
		 */
		final void updateActivePart(IPartService partService) {
			setActivePart(partService.getActivePart());
		}

		public synchronized void worked(StatusLineProgressMonitor monitor, int work) {
			if (monitor.getPart() == getActivePart() && pm != null)
				pm.worked(work);
		}
	}

	/**
	 * Shared by every monitor; createInstance and the manager methods change it while holding a
	 * manager's lock.
	 */
	final static Map<IWorkbenchPart, StatusLineProgressMonitor> part2monitor = new HashMap<IWorkbenchPart, StatusLineProgressMonitor>();

	/**
	 * Key under which the manager is stored as data on the shell.
	 */
	private static final String STATUS_LINE = StatusLineProgressMonitor.class.getName() + ".statusLine";

	public static IProgressMonitor createInstance(DeltaView viewer) {
		return createInstance(viewer, false);
	}

	/**
	 * @param viewer
	 *      the view whose status line shows the progress
	 * @param messageOnly
	 *      If {@code true}, monitor messages are written to the status line, but no progress is shown
	 * @return a progress monitor reporting to the status line
	 */
	public static IProgressMonitor createInstance(DeltaView viewer, boolean messageOnly) {
		IWorkbenchWindow window = UiUtil.getActiveWindow();
		Widget widget = window.getShell();
		// The first call for a shell builds the manager from this viewer's status line manager;
		// later viewers in that shell reuse it.
		StatusLineManager statusLine = (StatusLineManager)widget.getData(STATUS_LINE);
		if (statusLine == null) {
			statusLine = new StatusLineManager(window, viewer.controller().getActionBars().getStatusLineManager());
			widget.setData(STATUS_LINE, statusLine);
		}

		IWorkbenchPart part = viewer.getPart();
		// A new monitor replaces any earlier one registered for the same part.
		StatusLineProgressMonitor pm = new StatusLineProgressMonitor(part, statusLine, messageOnly);
		synchronized (statusLine) {
			part2monitor.put(part, pm);
		}

		return new ProgressMonitorProxy(viewer.getControl(), pm);
	}

	private boolean canceled;
	private boolean done;
	/**
	 * When true, the task name is shown as a status-line message and no progress is shown.
	 */
	private boolean messageOnly;
	private final IWorkbenchPart part;
	private final StatusLineManager statusLine;
	private String taskName;
	private int totalWork;
	private int worked;

	private StatusLineProgressMonitor(IWorkbenchPart part, StatusLineManager statusLine, boolean messageOnly) {
		this.part = part;
		this.statusLine = statusLine;
		this.messageOnly = messageOnly;
	}

	@Override
	public void beginTask(String taskName, int totalWork) {
		this.taskName = taskName;
		this.totalWork = totalWork;
		statusLine.beginTask(this, taskName, totalWork);
	}

	@Override
	public void done() {
		done = true;
		statusLine.done(this);
	}

	public IWorkbenchPart getPart() {
		return part;
	}

	public String getTaskName() {
		return taskName;
	}

	public int getTotalWork() {
		return totalWork;
	}

	public int getWorked() {
		return worked;
	}

	@Override
	public void internalWorked(double work) {}

	@Override
	public boolean isCanceled() {
		// Canceled when either this monitor's own flag is set or the active status line reports
		// cancellation.
		if (canceled || statusLine.isCanceled(this))
			return true;
		return false;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isMessageOnly() {
		return messageOnly;
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
		statusLine.setCanceled(this, canceled);
	}

	@Override
	public void setTaskName(String taskName) {
		this.taskName = taskName;
		statusLine.setTaskName(this, taskName);
	}

	@Override
	public void subTask(String name) {}

	@Override
	public void worked(int work) {
		// Worked accumulates the running total so that it can be replayed when the part becomes
		// active again.
		worked += work;
		statusLine.worked(this, work);
	}
}
