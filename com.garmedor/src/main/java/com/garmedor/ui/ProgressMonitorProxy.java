/*
 * Wraps an IProgressMonitor so a worker thread can report progress to a delegate owned by an SWT
 * control. Most calls run on the control's display thread, directly when already on it and through
 * syncExec otherwise, and are dropped once the control is disposed; isCanceled is read on the
 * caller's thread. worked saves up small amounts and forwards them in steps sized from the total
 * and a WorkReport level, and can pass an estimate of the seconds left to an ITimeIndicator.
 * beginTask must come first, since it sets the total, the step and the start time that worked
 * relies on.
 */
package com.garmedor.ui;

import com.garmedor.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ProgressMonitorProxy implements IProgressMonitor {
	
	/**
	 * Receives the formatted remaining-time text; worked calls it on the display thread.
	 */
	public interface ITimeIndicator {
		void showTime(String text);
	}

	/**
	 * The precision level by which status is reported. The level is roughly
	 * how many times work is reported to the delegate over the whole task.
	 */
	public enum WorkReport {
		/** Work will report roughly 100 times per task. */
		LARGE(100),
		/** Work will report roughly 50 times per task. */
		MEDIUM(50),
		/** Work will report roughly 20 times per task. */
		SMALL(20);
		
		int count;

		private WorkReport(int count) {
			this.count = count;
		}

		public int count() {
			return count;
		}

	}

	/**
	 * One-element array holding the latest remaining-time text, written by worked and read inside
	 * its display-thread runnable.
	 */
	final String[] remainingText = new String[] { "" };
	final Control control;
	private final Display display;
	final IProgressMonitor delegate;
	private int workDone;
	long startTime;
	ITimeIndicator timeIndicator;
	int totalWork;
	private int pendingWork;
	private final WorkReport workReport;
	/**
	 * Minimum saved-up work before the delegate hears of it; 1 until beginTask computes it.
	 */
	int reportStep = 1;

	public ProgressMonitorProxy(Control parent, IProgressMonitor delegate, final ITimeIndicator timeIndicator) {
		this(parent, delegate, WorkReport.LARGE, timeIndicator);
	}

	public ProgressMonitorProxy(final Control control, IProgressMonitor delegate, WorkReport workReport, final ITimeIndicator timeIndicator) {
	    assert control != null && delegate != null;
		this.control = control;
	    this.display = control.getDisplay();
		this.delegate = delegate;
		this.workReport = workReport;
		this.timeIndicator = timeIndicator;
	}

	public void beginTask(final String name, final int total) {
		this.totalWork = total;
		if (total != UNKNOWN) {
			// Example: a total of 1000 with LARGE gives a step of 10; a total of 50 gives 0,
			// raised to 1; an UNKNOWN total also uses 1.
			reportStep = total / workReport.count;
			if (reportStep < 1)
				reportStep = 1;
		}
		else
			reportStep = 1;
		this.pendingWork = 0;
		workDone = 0;
		control.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (!control.isDisposed())
					delegate.beginTask(name, total);
			}
		});
		
		this.startTime = System.currentTimeMillis();
	}

	public void done() {
	    if (control.isDisposed())
	        return;
        if (Thread.currentThread().equals(display.getThread())) {
            delegate.done();
        } else {
            display.syncExec(new Runnable() {
                public void run() {
                    // The control may be disposed between scheduling and running, so disposal is
                    // checked again on the display thread.
                    if (!control.isDisposed())
                        delegate.done();
                }
            });
        }
	}

	/**
	 * Forwarded on every call, without the batching that worked does.
	 */
	public void internalWorked(final double amount) {
		control.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (!control.isDisposed())
					delegate.internalWorked(amount);
			}
		});
	}

	public boolean isCanceled() {
		return delegate.isCanceled();
	}

	public void setCanceled(final boolean canceled) {
	    if (control.isDisposed())
	        return;
        if (Thread.currentThread().equals(display.getThread())) {
            delegate.setCanceled(canceled);
        } else {
            display.syncExec(new Runnable() {
                public void run() {
                    if (!control.isDisposed())
                        delegate.setCanceled(canceled);
                }
            });
        }
	}

	public void setTaskName(final String name) {
	    if (control.isDisposed())
	        return;
        if (Thread.currentThread().equals(display.getThread())) {
            delegate.setTaskName(name);
        } else {
            display.syncExec(new Runnable() {
                public void run() {
                    if (!control.isDisposed())
                        delegate.setTaskName(name);
                }
            });
        }
	}

	public void subTask(final String name) {
	    if (control.isDisposed())
	        return;
        if (Thread.currentThread().equals(display.getThread())) {
            delegate.subTask(name);
        } else {
            display.syncExec(new Runnable() {
                public void run() {
                    if (!control.isDisposed())
                        delegate.subTask(name);
                }
            });
        }
	}

	/**
	 * Example with a step of 10: worked(4) twice only saves work, and a third worked(4) forwards
	 * 12 at once. Saved work is cleared before the disposal check, so it is lost once the control
	 * is gone.
	 */
	public void worked(final int amount) {
		pendingWork += amount;
		workDone += amount;
		
		// Work below the step is only saved up; the delegate then gets the whole amount saved up.
		if (pendingWork < reportStep)
			return;
		final int reported = pendingWork;
		pendingWork = 0;
		
        if (control.isDisposed())
            return;
        if (timeIndicator != null) {
            long elapsed = System.currentTimeMillis() - startTime;
            // Milliseconds per unit of work so far, extrapolated to the whole task.
            long secondsLeft = (elapsed * totalWork / workDone - elapsed) / 1000;
            if (secondsLeft < 0) {
                secondsLeft = 0;
            }
            remainingText[0] = NLS.bind(Messages.ProgressMonitorProxy_remainingSecs, secondsLeft);
        }		
        // On the display thread the delegate is updated before the indicator; from another thread
        // both run in one syncExec, the indicator first.
        if (Thread.currentThread().equals(display.getThread())) {
            delegate.worked(reported);
            if (timeIndicator != null) {
                timeIndicator.showTime(remainingText[0]);
            }
        } else {
            display.syncExec(new Runnable() {
                public void run() {
                    if (!control.isDisposed()) {
                        if (timeIndicator != null) {
                            timeIndicator.showTime(remainingText[0]);
                        }
                        delegate.worked(reported);
                    }
                }
            });
        }
	}

}
