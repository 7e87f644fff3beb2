/*
 * Runs a binary alignment engine as a hidden system job and hands the resulting segments to a
 * callback. The callback runs directly, or through a dispatcher such as a UI executor. A volatile
 * superseded flag, set by markSuperseded, is checked after the engine returns and again just
 * before the callback runs, so a job replaced by a newer one does not deliver its segments.
 * Cancellation, engine failures and supersession all end in a cancel status without any callback.
 */
package com.garmedor.bin.internal;

import com.garmedor.bin.alignment.AlignmentDiagnostics;
import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.IBinaryAlignmentEngine;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/** Eclipse Job that runs a binary-alignment engine off the UI thread. */
public final class AlignmentJob extends Job {

	private static final Logger LOG = LoggerFactory.getLogger(AlignmentJob.class);

	/** Job family shared by all alignment jobs. */
	public static final Object FAMILY = new Object();

	private final IBinaryAlignmentEngine engine;
	private final Consumer<Runnable> asyncDispatcher;
	private final Consumer<List<AlignmentSegment>> onDone;
	/**
	 * Written by the thread that replaces the job and read on the job and dispatcher threads,
	 * hence volatile.
	 */
	private volatile boolean superseded;

	/**
	 * asyncDispatcher may be null, in which case onDone runs on whichever thread executes run.
	 */
	public AlignmentJob(IBinaryAlignmentEngine engine, Consumer<Runnable> asyncDispatcher, Consumer<List<AlignmentSegment>> onDone) {
		super("Binary alignment");

		if (engine == null) {
			throw new NullPointerException("engine");
		}

		if (onDone == null) {
			throw new NullPointerException("onDone");
		}

		this.engine = engine;
		this.asyncDispatcher = asyncDispatcher;
		this.onDone = onDone;

		setUser(false);
		setSystem(true);
	}

	public void markSuperseded() {
		superseded = true;
		if (LOG.isDebugEnabled()) {
			LOG.debug("[alignment] marked superseded");
		}
	}

	@Override
	public boolean belongsTo(Object family) {
		// Membership holds for the shared FAMILY object and for any family the base Job accepts,
		// so all alignment jobs can be found or cancelled together through the job manager.
		if ((family != FAMILY) && !super.belongsTo(family)) {
			return false;
		}
		return true;
	}

	/** Runs the engine on the calling thread. */
	public IStatus runSync(IProgressMonitor monitor) {
		// Bypasses scheduling, so with a null dispatcher the callback also runs on the caller's
		// thread.
		return run(monitor);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("[alignment] running engine=" + engine.getClass().getSimpleName() + " thread=" + Thread.currentThread().getName());
		}

		long startMillis = System.currentTimeMillis();
		List<AlignmentSegment> segments;
		try {
			segments = engine.computeInitialAlignment(monitor);
		} catch (OperationCanceledException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("[alignment] cancelled via OperationCanceledException");
			}
			return Status.CANCEL_STATUS;
		} catch (Exception e) {
			LOG.error("[alignment] aborted unexpectedly engine=" + engine.getClass().getSimpleName()
					+ " exception=" + e.getClass().getSimpleName() + " message=" + e.getMessage(), e);
			return Status.CANCEL_STATUS;
		}

		// The engine may finish without noticing a cancel or a replacement, so both are checked
		// again before delivering.
		if (((monitor != null) && monitor.isCanceled()) || superseded) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("[alignment] cancelled after completion (monitor="
						+ ((monitor != null) && monitor.isCanceled())
						+ " superseded=" + superseded + ")");
			}
			return Status.CANCEL_STATUS;
		}

		long durationMs = System.currentTimeMillis() - startMillis;
		boolean hasDiffs = AlignmentDiagnostics.hasNonEqual(segments);

		if (hasDiffs) {
			LOG.info("[alignment] completed with diffs engine=" + engine.getClass().getSimpleName()
					+ " durationMs=" + durationMs + " " + AlignmentDiagnostics.summarize(segments));
		} else if (LOG.isDebugEnabled()) {
			LOG.debug("[alignment] completed equal-only engine=" + engine.getClass().getSimpleName()
					+ " durationMs=" + durationMs + " " + AlignmentDiagnostics.summarize(segments));
		}

		deliver(segments);
		return Status.OK_STATUS;
	}

	private void deliver(List<AlignmentSegment> segments) {
		if (asyncDispatcher == null) {
			if (!superseded) {
				onDone.accept(segments);
			}
			return;
		}

		// Supersession is checked once more inside the dispatched task, because the job can be
		// replaced between posting and execution.
		asyncDispatcher.accept(() -> {
			if (!superseded) {
				onDone.accept(segments);
			}
		});
	}
}
