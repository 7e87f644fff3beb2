package com.norvabex.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs only the last of a burst of tasks: each schedule cancels the task still waiting.
 */
public final class Debouncer {

	private final ScheduledExecutorService executor;
	private ScheduledFuture<?> pending;

	private Debouncer(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	public static Debouncer onExecutor(ScheduledExecutorService executor) {
		return new Debouncer(executor);
	}

	/** Runs the task after delayMillis unless another is scheduled first. */
	public synchronized void schedule(long delayMillis, Runnable task) {
		cancel();
		pending = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	public synchronized void cancel() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}
}
