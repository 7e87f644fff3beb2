package com.norvabex.ui.concurrency;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A task that {@link #compute() computes} off the UI thread, then reports on the UI thread through
 * {@link #onCompletion(Object, Throwable, boolean)}. Hand it to any executor.
 */
public abstract class BackgroundTask<T> extends FutureTask<T> {

  protected BackgroundTask() {
    this(new Holder<T>());
  }

  private BackgroundTask(Holder<T> holder) {
    super(holder);
    holder.task = this;
  }

  /** Lets the task's own compute() be the callable that FutureTask runs. */
  private static final class Holder<T> implements Callable<T> {
    BackgroundTask<T> task;

    @Override
    public T call() throws Exception {
      return task.compute();
    }
  }

  protected abstract T compute() throws Exception;

  /** Called on the UI thread once the task has finished, failed or was cancelled. */
  protected void onCompletion(T result, Throwable exception, boolean cancelled) {
  }

  @Override
  protected final void done() {
    T result = null;
    Throwable exception = null;
    boolean cancelled = isCancelled();
    if (!cancelled) {
      try {
        result = get();
      }
      catch (ExecutionException ex) {
        exception = ex.getCause();
      }
      catch (CancellationException | InterruptedException ex) {
        cancelled = true;
      }
    }
    final T r = result;
    final Throwable e = exception;
    final boolean c = cancelled;
    UiExecutor.instance().asyncExec(null, () -> onCompletion(r, e, c));
  }
}
