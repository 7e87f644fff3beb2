package com.norvabex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed number of daemon worker threads that run queued assignments in queue order.
 */
public class WorkerPool {

	private static final long DEFAULT_IDLE_MILLIS = 60_000;

	private final int threads;
	private final long idleMillis;
	private ThreadPoolExecutor executor;

	public WorkerPool(int threads) {
		this(threads, DEFAULT_IDLE_MILLIS);
	}

	/**
	 * @param idleMillis how long an idle worker waits for an assignment before it ends; a new one
	 *            starts with the next assignment
	 */
	public WorkerPool(int threads, long idleMillis) {
		this.threads = threads;
		this.idleMillis = idleMillis;
		executor = newExecutor();
	}

	private ThreadPoolExecutor newExecutor() {
		final ThreadPoolExecutor result = new ThreadPoolExecutor(threads, threads, idleMillis,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
					final Thread t = new Thread(r, "WorkerPool");
					t.setDaemon(true);
					return t;
				});
		result.allowCoreThreadTimeOut(true);
		return result;
	}

	public synchronized void queueAssignment(Runnable assignment) {
		executor.execute(assignment);
	}

	/**
	 * The assignments still waiting; with takeOver they are removed from the queue, and the caller
	 * runs them.
	 */
	public synchronized Runnable[] getAssignments(boolean takeOver) {
		final List<Runnable> list = new ArrayList<>(executor.getQueue());
		if (takeOver) {
			executor.getQueue().removeAll(list);
		}
		return list.toArray(new Runnable[list.size()]);
	}

	/** Lets queued assignments finish and accepts no new ones until {@link #restart()}. */
	public synchronized void beginShutdown() {
		executor.shutdown();
	}

	/** Accepts assignments again after {@link #beginShutdown()}. */
	public synchronized void restart() {
		if (executor.isShutdown()) {
			executor = newExecutor();
		}
	}
}
