package com.norvabex.ui.concurrency;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;

/**
 * Runs work on the SWT UI thread. {@link #execute(Runnable)} and {@link #call(Callable)} wait for
 * the work and run it inline when already on the UI thread; {@link #asyncExec(Display, Runnable)}
 * queues it.
 */
public final class UiExecutor {
  private static final UiExecutor INSTANCE = new UiExecutor();

  private UiExecutor() {
  }

  public static UiExecutor instance() {
    return INSTANCE;
  }

  /** The display of the calling thread, else the default display. */
  private static Display display(Display display) {
    if (display != null)
      return display;
    Display current = Display.getCurrent();
    return current != null ? current : Display.getDefault();
  }

  public boolean isUiThread() {
    return Display.getCurrent() != null;
  }

  public void requireUiThread() {
    if (!isUiThread())
      throw new IllegalStateException("Must be called on the UI thread, not on " + Thread.currentThread().getName());
  }

  public void requireNotUiThread() {
    if (isUiThread())
      throw new IllegalStateException("Must not be called on the UI thread");
  }

  /** Runs r on the UI thread and waits for it; an exception thrown by r reaches the caller. */
  public void execute(Runnable r) {
    if (isUiThread()) {
      r.run();
      return;
    }
    RuntimeException[] failure = new RuntimeException[1];
    Error[] error = new Error[1];
    display(null).syncExec(() -> {
      try {
        r.run();
      }
      catch (RuntimeException ex) {
        failure[0] = ex;
      }
      catch (Error ex) {
        error[0] = ex;
      }
    });
    if (failure[0] != null)
      throw failure[0];
    if (error[0] != null)
      throw error[0];
  }

  /** Runs work on the UI thread and returns its result; a checked exception comes back wrapped. */
  public <T> T call(Callable<T> work) {
    Object[] result = new Object[1];
    execute(() -> {
      try {
        result[0] = work.call();
      }
      catch (RuntimeException ex) {
        throw ex;
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    });
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }

  /** Queues r on the given display (null: the default one); dropped when it is disposed. */
  public void asyncExec(Display display, Runnable r) {
    Display d = display(display);
    if (!d.isDisposed())
      d.asyncExec(r);
  }
}
