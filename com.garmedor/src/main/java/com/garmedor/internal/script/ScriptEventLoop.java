package com.garmedor.internal.script;

import com.garmedor.script.ScriptOperation;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-thread event loop that queues script operations once they are ready
 * for resolution and counts the awaits still pending.
 */
public final class ScriptEventLoop implements ScriptOperation.EventLoop {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptEventLoop.class);

	private static final ThreadLocal<ScriptEventLoop> CURRENT = new ThreadLocal<>();

	/** Wake-up sentinel posted on {@link #cancel} so blocking {@link #awaitNextReady} unblocks. */
	private static final ScriptOperation CANCEL_WAKEUP =
			ScriptOperation.rejected("internal-cancel-wakeup");

	private final BlockingQueue<ScriptOperation> readyOps =
			new LinkedBlockingQueue<>();
	private final AtomicInteger pendingCount = new AtomicInteger(0);
	/** Ops that have had onThenRegistered but not yet onReady (still settling). */
	private final Set<ScriptOperation> liveOps = ConcurrentHashMap.newKeySet();
	/**
	 * Ops that became ready before onThenRegistered was called for them.
	 * onThenRegistered removes from this set and re-queues immediately.
	 */
	private final Set<ScriptOperation> settledAwaitingRegistration =
			ConcurrentHashMap.newKeySet();
	private volatile boolean cancelled;
	private volatile String cancelReason;
	private volatile boolean gracefullyCancelling;

	private ScriptEventLoop() {}

	/**
	 * Replaces any loop already bound to the calling thread; clear() must be called to unbind it.
	 */
	public static ScriptEventLoop create() {
		ScriptEventLoop loop = new ScriptEventLoop();
		CURRENT.set(loop);
		return loop;
	}

	public static ScriptEventLoop current() {
		return CURRENT.get();
	}

	public static void clear() {
		CURRENT.remove();
	}

	@Override
	public void onThenRegistered(ScriptOperation op) {
		// Must be added before the settled set is checked, so that an onReady racing on another
		// thread finds it in liveOps and queues it itself.
		liveOps.add(op);
		int n = pendingCount.incrementAndGet();
		LOG.debug("async await registered — pendingCount now " + n
				+ ", thread=" + Thread.currentThread().getName());
		ScriptAsyncDiagnostics.log("await registered");
		ScriptAsyncDiagnostics.logPending("event loop increment pending", this);
		ScriptAsyncDiagnostics.eventLoop("onThenRegistered — pendingCount=" + n
				+ ", op=" + System.identityHashCode(op));
		// Op already became ready before its await was registered.
		if (settledAwaitingRegistration.remove(op)) {
			liveOps.remove(op);
			readyOps.offer(op);
			ScriptAsyncDiagnostics.eventLoop("onThenRegistered — re-queued already-settled op="
					+ System.identityHashCode(op));
		}
		// Await registered during graceful cancellation — apply cancelReason.
		if (gracefullyCancelling) {
			// Reads cancelReason, which cancelGracefully writes before it sets the flag.
			op.cancel(cancelReason);
		}
	}

	@Override
	public void onReady(ScriptOperation op) {
		// Removal decides who queues the op: queued here if it was awaited, otherwise deferred to
		// onThenRegistered unless the await registered in between.
		boolean awaited = liveOps.remove(op);
		if (awaited) {
			readyOps.offer(op);
		} else {
			// Settlement arrived before await() registered its callbacks.
			// Store in settledAwaitingRegistration and let onThenRegistered re-queue it.
			settledAwaitingRegistration.add(op);
			// The await may have registered after the removal above and missed the settled set.
			if (liveOps.remove(op) && settledAwaitingRegistration.remove(op)) {
				readyOps.offer(op);
			}
			ScriptAsyncDiagnostics.eventLoop("onReady — deferred (await not yet registered) op="
					+ System.identityHashCode(op));
		}
		LOG.debug("async op ready for resolution — pendingCount=" + pendingCount.get()
				+ ", awaited=" + awaited
				+ ", thread=" + Thread.currentThread().getName());
		ScriptAsyncDiagnostics.logOp("future attached (ready for resolution)", op);
		ScriptAsyncDiagnostics.eventLoop("onReady — pendingCount=" + pendingCount.get()
				+ ", op=" + System.identityHashCode(op) + ", queueSize=" + readyOps.size()
				+ ", awaited=" + awaited);
	}

	public void onResolutionApplied() {
		// Expected once per queued op once its resolution is applied; without it hasPending stays
		// true.
		int n = pendingCount.decrementAndGet();
		LOG.debug("async resolution applied — pendingCount now " + n
				+ ", thread=" + Thread.currentThread().getName());
		ScriptAsyncDiagnostics.log("continuation resumed");
		ScriptAsyncDiagnostics.logPending("event loop decrement pending", this);
		ScriptAsyncDiagnostics.eventLoop("onResolutionApplied — pendingCount=" + n);
	}

	public boolean hasPending() {
		return pendingCount.get() > 0;
	}

	public boolean hasQueuedResolutions() {
		return !readyOps.isEmpty();
	}

	public int pendingCount() {
		return pendingCount.get();
	}

	/**
	 * Block until the next operation is ready for resolution, or until
	 * {@code timeoutMs} milliseconds have elapsed.
	 *
	 * @param timeoutMs maximum wait time
	 * @return the next ready operation, or {@code null} on timeout
	 */
	public ScriptOperation awaitNextReady(long timeoutMs)
			throws InterruptedException {
		ScriptAsyncDiagnostics.eventLoop("awaitNextReady — blocking, pendingCount="
				+ pendingCount.get() + ", timeoutMs=" + timeoutMs);
		ScriptOperation result =
				readyOps.poll(timeoutMs, TimeUnit.MILLISECONDS);
		ScriptAsyncDiagnostics.eventLoop("awaitNextReady — returned "
				+ (result == null ? "null (timeout)" : "op=" + System.identityHashCode(result)));
		return result;
	}

	/**
	 * Initiate graceful cancellation — cancel all currently-registered live ops.
	 * Note: ops that register *after* this call also receive the cancel via
	 * {@link #onThenRegistered}.
	 */
	public void cancelGracefully(String reason) {
		// Runs once; after a hard cancel it does nothing.
		if (gracefullyCancelling || cancelled) {
			return;
		}
		// The reason must be set before gracefullyCancelling is raised so late registrations see
		// it.
		cancelReason = reason != null ? reason : "Script cancelled";
		gracefullyCancelling = true;
		// A snapshot is taken so ops that settle and leave liveOps during cancellation do not
		// disturb the loop.
		List<ScriptOperation> toCancel = new ArrayList<>(liveOps);
		for (ScriptOperation op : toCancel) {
			op.cancel(cancelReason);
		}
		LOG.debug("SE-7 graceful cancel initiated — " + toCancel.size()
				+ " op(s) queued for rejection, reason=" + cancelReason
				+ ", thread=" + Thread.currentThread().getName());
	}

	/**
	 * Returns true if graceful cancellation was initiated.
	 */
	public boolean isGracefullyCancelling() {
		return gracefullyCancelling;
	}

	/**
	 * Hard cancel: marks the loop cancelled and wakes a blocked {@link #awaitNextReady}.
	 */
	public void cancel(String reason) {
		if (cancelled) {
			return;
		}
		// A reason already set by cancelGracefully is kept.
		if (cancelReason == null) {
			cancelReason = reason != null ? reason : "Script cancelled";
		}
		cancelled = true;
		// Inject a wake-up sentinel so a blocking awaitNextReady poll() unblocks.
		readyOps.offer(CANCEL_WAKEUP);
		LOG.debug("SE-6 event loop hard cancel — reason=" + cancelReason
				+ ", thread=" + Thread.currentThread().getName());
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public String cancelReason() {
		return cancelReason;
	}
}
