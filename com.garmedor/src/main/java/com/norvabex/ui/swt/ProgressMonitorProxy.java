package com.norvabex.ui.swt;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Hands a worker thread's progress calls to a UI-bound monitor on the control's UI thread, in
 * order and without blocking the worker. Nothing reaches the monitor once the control is disposed.
 */
public class ProgressMonitorProxy extends ProgressMonitorWrapper {
  private final Control control;

  public ProgressMonitorProxy(Control control, IProgressMonitor monitor) {
    super(monitor);
    this.control = control;
  }

  private void ui(Runnable r) {
    if (control == null || control.isDisposed())
      return;
    Display display = control.getDisplay();
    if (display.getThread() == Thread.currentThread()) {
      r.run();
      return;
    }
    display.asyncExec(() -> {
      if (!control.isDisposed())
        r.run();
    });
  }

  @Override
  public void beginTask(String name, int totalWork) {
    ui(() -> super.beginTask(name, totalWork));
  }

  @Override
  public void done() {
    ui(() -> super.done());
  }

  @Override
  public void internalWorked(double work) {
    ui(() -> super.internalWorked(work));
  }

  @Override
  public void setTaskName(String name) {
    ui(() -> super.setTaskName(name));
  }

  @Override
  public void subTask(String name) {
    ui(() -> super.subTask(name));
  }

  @Override
  public void worked(int work) {
    ui(() -> super.worked(work));
  }
}
