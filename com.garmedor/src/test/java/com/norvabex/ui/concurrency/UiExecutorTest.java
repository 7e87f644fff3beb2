/*
 * Exercises UiExecutor with the JUnit thread acting as the SWT UI thread, which the test expecting
 * requireNotUiThread to throw confirms. Work is started on a worker through
 * CompletableFuture.supplyAsync and calls back into the UI thread. Meanwhile the test thread pumps
 * the display until the worker's future is done, because calls queued to the UI thread run only
 * while events are dispatched.
 */
package com.norvabex.ui.concurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class UiExecutorTest {

  /** Pumps the display until the future is done. */
  private static <T> T pump(Display display, CompletableFuture<T> future) {
    // wake releases display.sleep() as soon as the future completes, so the loop rechecks isDone
    // at once.
    future.whenComplete((r, e) -> display.wake());
    long end = System.currentTimeMillis() + 10_000;
    while (!future.isDone() && System.currentTimeMillis() < end) {
      if (!display.readAndDispatch()) {
        // The no-op timer makes sleep return within about 20 ms even when no event arrives, so the
        // deadline keeps being checked.
        display.timerExec(20, () -> {});
        display.sleep();
      }
    }
    // join rethrows a failure of the future, wrapped in a CompletionException.
    return future.join();
  }

  @Test
  void workerRunsWorkOnUiThreadAndGetsResultBack() {
    Display display = Display.getDefault();
    UiExecutor exec = UiExecutor.instance();
    Thread ui = Thread.currentThread();
    AtomicReference<Thread> ranOn = new AtomicReference<>();
    // The worker blocks in execute and call until the UI thread runs the work, which happens only
    // inside pump.
    CompletableFuture<String> result = CompletableFuture.supplyAsync(() -> {
      exec.requireNotUiThread();
      exec.execute(() -> ranOn.set(Thread.currentThread()));
      return exec.call(() -> exec.isUiThread() + ":" + Thread.currentThread().getName());
    });
    assertEquals("true:" + ui.getName(), pump(display, result));
    assertSame(ui, ranOn.get());
  }

  @Test
  void failuresReachTheCallerAndThreadChecksHold() {
    Display display = Display.getDefault();
    UiExecutor exec = UiExecutor.instance();
    CompletableFuture<Throwable> failure = CompletableFuture.supplyAsync(() -> {
      try {
        // The exception is thrown on the UI thread but is expected to surface from execute on the
        // worker thread.
        exec.execute(() -> { throw new IllegalStateException("boom"); });
        return null;
      }
      catch (IllegalStateException ex) {
        return ex;
      }
    });
    assertEquals("boom", pump(display, failure).getMessage());
    // A checked exception from call() comes back wrapped.
    RuntimeException wrapped = assertThrows(RuntimeException.class, () -> exec.call(() -> { throw new Exception("checked"); }));
    assertEquals("checked", wrapped.getCause().getMessage());
    // On the UI thread requireNotUiThread throws and requireUiThread returns normally.
    assertThrows(IllegalStateException.class, exec::requireNotUiThread);
    exec.requireUiThread();
  }

  @Test
  void asyncExecRunsLaterOnUiThreadAndBackgroundTaskReportsThere() {
    Display display = Display.getDefault();
    CompletableFuture<Boolean> queued = new CompletableFuture<>();
    // asyncExec only queues the work, so the future stays incomplete until pump dispatches it.
    UiExecutor.instance().asyncExec(null, () -> queued.complete(Display.getCurrent() == display));
    assertTrue(!queued.isDone());
    assertTrue(pump(display, queued));

    CompletableFuture<String> completion = new CompletableFuture<>();
    BackgroundTask<String> task = new BackgroundTask<>() {
      @Override
      protected String compute() {
        return UiExecutor.instance().isUiThread() ? "ui" : "worker";
      }

      @Override
      protected void onCompletion(String result, Throwable exception, boolean cancelled) {
        completion.complete(result + "/" + UiExecutor.instance().isUiThread() + "/" + cancelled);
      }
    };
    new Thread(task).start();
    // compute is expected to run on the worker thread, and onCompletion on the UI thread with
    // cancelled false.
    assertEquals("worker/true/false", pump(display, completion));
  }
}
