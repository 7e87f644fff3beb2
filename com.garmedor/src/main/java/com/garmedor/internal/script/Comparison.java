/*
 * Tracks a script-driven comparison through compare and print operations, each of which is
 * registered as a ComparisonOp. Each op is kept in a registry keyed by its id and marked as the
 * current op until it is settled. Completion signals (done, compareEnded, captured callbacks) and
 * failures (failPendingOp, dispatch errors) all end in settleOp. settleOp removes the op, moves it
 * to a terminal state, completes or cancels its promise when there is one, and notifies observers.
 * On the blocking path, the done flag and this object's monitor let waitTillDone sleep until a
 * done call wakes it or the timeout passes. The doc is looked up live through the doc boss, with
 * the last doc it returned kept as a fallback until the comparison is marked closed.
 */
package com.garmedor.internal.script;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.script.ComparisonEvent;
import com.garmedor.script.ComparisonListener;
import com.garmedor.script.ScriptOperation;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.StatusLineProgressMonitor;
import com.garmedor.ui.printing.IPrintable;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Internal base class for any kind of comparison (2-way, 3-way, ...).
 * 
 * <p>Each {@link #compare()} / {@link #print()} call registers a {@link ComparisonOp}; only one
 * operation may be in flight at a time, an overlapping call gets a rejected promise.
 * <ul>
 *   <li>With an active script event loop, the op carries a pending promise which is returned
 *       to the caller and settled by {@link #done()}, {@link #done(UUID)} or
 *       {@link #failPendingOp(UUID, String)}.</li>
 *   <li>Without an event loop (sync path), the call blocks in {@link #waitTillDone()} until
 *       {@code done()} is signalled or the timeout expires, then returns a settled promise.</li>
 * </ul>
 * 
 * @see ScriptOperation
 *
 */
public abstract class Comparison extends HistoryEntry implements com.garmedor.interfaces.Comparison {

    // ---------------------------------------------------------------------------------
    // Scripting diagnostics
    // ---------------------------------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(Comparison.class);

    /** Trace of the script path, enabled by {@code dw.debugScripting}. */
    private static final boolean DEBUG_SCRIPTING = 
            Boolean.getBoolean("dw.debugScripting");

    private static final String SCRIPTING_PREFIX = "[dw-scripting] ";

    /** Detailed comparison operation lifecycle (dispatch, completion, teardown). */
    private static final boolean DEBUG_LIFECYCLE =
            Boolean.getBoolean("dw.debugComparisonLifecycle");

    /**
     * Both debug flags are read once, when the class is initialised, so setting the system
     * property later has no effect. Callers still build the message string even when the flag is
     * off.
     */
    private static void logScripting(String msg) {
        if (DEBUG_SCRIPTING)
            Comparison.LOG.info(Comparison.SCRIPTING_PREFIX + msg);
    }

    /**
     * Emits op lifecycle traces only when dw.debugComparisonLifecycle was set to true at class
     * initialisation.
     */
    private void logLifecycle(String msg) {
        if (DEBUG_LIFECYCLE)
            Comparison.LOG.info("[comparison-op] " + msg);
    }

    // observer pattern:

    public void addObserver(ComparisonObserver observer) {
        // A null observer is rejected here rather than failing later, inside fireObservers, on a
        // null entry.
        if (observer == null)
            throw new NullPointerException("'observer' cannot be 'null'");
        // Duplicates are allowed, so the same observer added twice is notified twice per event.
        this.observers.add(observer);
    }

    public void removeObserver(ComparisonObserver observer) {
        // Unlike addObserver, a null argument is silently ignored here. remove drops only the
        // first matching occurrence.
        if (observer == null)
            return;
        this.observers.remove(observer);
    }

    private void fireObservers(Consumer<ComparisonObserver> event) {
        // A CopyOnWriteArrayList is iterated over a snapshot, so observers may add or remove
        // observers while being notified without a ConcurrentModificationException.
        for (ComparisonObserver observer : this.observers) {
            try {
                event.accept(observer);
            } catch (final Throwable t) {
                Comparison.LOG.error("ComparisonObserver threw — doc=" + getId() + ", observer="
                        + observer.getClass().getName(), t);
            }
        }
    }

    /** Notifies observers that the doc of this comparison was replaced. */
    public void fireDocReplaced(IDeltaDoc oldDoc, IDeltaDoc newDoc) {
        // Either doc may be null, so ids are rendered as the text null instead of dereferencing.
        logLifecycle("comp=" + getId() + " docReplaced old=" + (oldDoc != null ? oldDoc.getId() : "null")
                + " new=" + (newDoc != null ? newDoc.getId() : "null")
                + " thread=" + Thread.currentThread().getName());
        this.fireObservers(o -> o.docReplaced(this, oldDoc, newDoc));
    }

    // ==== Self-management ====

    /**
     * Timeout (ms) for {@link #waitTillDone()}. Defaults to 5 minutes, overridable via the
     * {@code dw.script.waitTimeoutMs} system property.
     */
    public static long waitTimeoutMs() {
        // The property is read on every call, so a changed value applies to the next wait. For
        // example, -Ddw.script.waitTimeoutMs=60000 gives a 60 second wait. If the property is
        // unset or not a valid long, the default of 300000 ms (5 minutes) is used.
        return Long.getLong("dw.script.waitTimeoutMs", 300_000L);
    }

    /**
     * The application singleton is captured once when the class is initialised and shared by all
     * comparisons.
     */
    private static final IApp app = com.garmedor.App.instance();

    /**
     * True once a ComparisonListener was supplied in the constructor or through
     * setComparisonListener. In that case waitTillDone returns at once instead of blocking. The
     * shown code never resets it to false after construction.
     */
    private volatile boolean async;

    /**
     * The unsettled-compare flag for the blocking path. compare, print and both done overloads
     * write it while holding this object's monitor, and waitTillDone reads it under the same
     * monitor.
     */
    private volatile boolean done = false;

    /** Set when {@link #markClosed()} runs. */
    private volatile boolean closed = false;

    /** Active ops keyed by opId. */
    private final ConcurrentHashMap<UUID, ComparisonOp> opRegistry = new ConcurrentHashMap<>();

    /** The op currently in flight, or null. registerOp sets it; settlement/failure clears it. */
    private final AtomicReference<UUID> currentOpId = new AtomicReference<>();

    /** Last doc resolved for this comparison; used while the doc boss no longer has it. */
    private volatile IDeltaDoc boundDoc;

    /** Doc expected to complete the pending COMPARE (null until awaitCompareOf). */
    private volatile IDeltaDoc compareDoc;

    /**
     * Observers are notified synchronously on whichever thread settles or closes the comparison.
     */
    private final CopyOnWriteArrayList<ComparisonObserver> observers =
            new CopyOnWriteArrayList<ComparisonObserver>();

    // ============================================================================

    public Comparison(UUID docId, ComparisonListener onComp) {
        // The id passed up is the doc id that deltaDoc and deltaView later use for their lookups.
        super(docId);

        // Supplying a listener makes the comparison asynchronous: the listener gets change events
        // instead of the caller blocking in waitTillDone.
        if (onComp != null) {
            this.addListenerObject(onComp);
            this.async = true;
        } else
            this.async = false;
    }

    @Override
    public void addListener(ComparisonListener listener) {
        if (listener == null)
            throw new NullPointerException("'listener' cannot be 'null'");

        this.addListenerObject(listener);
    }

    @Override
    public void close() {
        // Page operations must run on the UI thread. deltaView returns null after markClosed or
        // without a display, in which case nothing is closed.
        UiExecutor.instance().execute(() -> {
            DeltaView dView = this.deltaView();
            if (dView == null)
                return;
            IWorkbenchPart part = dView.getPart();

            // An editor part is closed without saving. A view part is hidden instead, because
            // views are not closed as editors.
            if (part instanceof IEditorPart)
                dView.getEditorSite().getPage().closeEditor((IEditorPart) part, false);
            else if (part instanceof IViewPart)
                dView.getSite().getPage().hideView((IViewPart) part);
        });
    }

    // ---------------------------------------------------------------------------------
    // Op Lifecycle
    // ---------------------------------------------------------------------------------

    /**
     * Register a new ComparisonOp for kind, make it the current op, and return it.
     *
     * <p>The op carries a pending promise only when a script event loop is active.
     */
    ComparisonOp registerOp(ComparisonOp.Kind kind) {
        // Registering after close only logs a warning; the op is still registered and becomes
        // current.
        if (this.closed)
            Comparison.LOG.warn("[cmp-op] register-op-after-close"
                    + " kind=" + kind
                    + " compId=" + this.getId()
                    + " thread=" + Thread.currentThread().getName());

        // Whether the op gets a promise depends on the script event loop of the calling thread at
        // this moment, not on the async field.
        final ScriptEventLoop loop = ScriptEventLoop.current();
        ScriptAsyncDiagnostics.awaitDebug("registerOp — kind=" + kind + ", doc=" + this.getId()
                + ", eventLoop=" + (loop != null
                ? "@" + System.identityHashCode(loop) : "null (sync path)"));

        // null on sync path
        final ScriptOperation promise = loop != null ? ScriptOperation.pending(loop) : null;
        final ComparisonOp op = new ComparisonOp(kind, promise);

        // a new compare waits for a fresh awaitCompareOf
        if (kind == ComparisonOp.Kind.COMPARE)
            this.compareDoc = null;
        // The op is stored before it becomes current, so a done call that sees it as current can
        // always find it in the registry. This method overwrites the current id unconditionally;
        // the one-op rule is enforced earlier by rejectIfOverlapping.
        this.opRegistry.put(op.opId(), op);
        this.currentOpId.set(op.opId());
        this.logLifecycle(op.toDebugString(this.getId()));
        Comparison.LOG.info("[cmp-op] register-op"
                + " opId=" + op.opId()
                + " kind=" + kind
                + " compId=" + this.getId()
                + " promise=" + (promise != null ? "async" : "sync-null")
                + " thread=" + Thread.currentThread().getName());
        if (promise != null)
            ScriptAsyncDiagnostics.compareFuture("registerOp — op=@" + System.identityHashCode(op)
                    + ", promise=@" + System.identityHashCode(promise)
                    + ", kind=" + kind
                    + ", doc=" + this.getId());
        // Observers hear about registration before the caller dispatches any work, so they can
        // track the op from its first state.
        this.fireObservers(o1 -> o1.operationRegistered(this, op));
        return op;
    }

    /** Registers a COMPARE op and returns its promise (null on the sync path). */
    ScriptOperation createPendingOp() {
        // This registers a COMPARE op without the overlap check or the done-flag reset that
        // compare performs.
        return this.registerOp(ComparisonOp.Kind.COMPARE).promise();
    }

    /** Current executing operation. Null if there is none in flight. */
    public UUID currentOpId() {
        return this.currentOpId.get();
    }

    /**
     * Snapshot current op and return callback resolving it as successful.
     */
    public Runnable captureDoneCallback() {
        // The id is read at capture time, so the returned callback settles that op even if a newer
        // op has become current by the time it runs. When no op is in flight, a no-op runnable is
        // returned, so calling it later settles nothing.
        final UUID snapshotId = this.currentOpId.get();
        Comparison.LOG.info("[cmp-op] capture-done-callback"
                + " snapshotId=" + snapshotId
                + " compId=" + this.getId()
                + " thread=" + Thread.currentThread().getName());
        return snapshotId == null
                ? () -> {}
                : () -> this.done(snapshotId);
    }

    /** Returns the registered op, or null if it is absent (already settled). */
    ComparisonOp requireActiveOp(UUID opId) {
        // A null id is treated like a miss but is not logged.
        if (opId == null)
            return null;
        final ComparisonOp found = this.opRegistry.get(opId);
        if (found == null)
            Comparison.LOG.info("[cmp-op] require-active-op miss"
                    + " opId=" + opId
                    + " compId=" + this.getId()
                    + " registryEmpty=" + this.opRegistry.isEmpty()
                    + " thread=" + Thread.currentThread().getName());
        return found;
    }

    /**
     * Settle an op: remove it from the registry, clear it as current op and, if it has a
     * Promise, resolve or reject it. Uses {@code "settleOp"} as source.
     *
     * @param opId    op id; null is ignored
     * @param success true on normal completion, false on failure/cancel
     * @param reason  optional cancellation/error reason
     * @return the removed terminal op, or null if it was already absent.
     */
    ComparisonOp settleOp(UUID opId, boolean success, String reason) {
        // settleOp(id, true, null) completes and resolves the op; settleOp(id, false, reason)
        // cancels it and rejects the promise with reason.
        return this.settleOp(opId, success, reason, "settleOp");
    }

    ComparisonOp settleOp(UUID opId, boolean success, String reason, String source) {
        // A null id comes from done() or failPendingOp(String) being called with nothing in
        // flight; it is treated as nothing to settle.
        if (opId == null)
            return null;
        Comparison.LOG.info("[cmp-op] settle-op-enter"
                + " opId=" + opId
                + " success=" + success
                + " source=" + source
                + " compId=" + this.getId()
                + " thread=" + Thread.currentThread().getName());
        // ConcurrentHashMap.remove is atomic. When several threads settle the same op, for example
        // done from a job and failPendingOp from a UI failure, exactly one gets the op, and the
        // others return null here.
        final ComparisonOp op = this.opRegistry.remove(opId);
        if (op == null) {
            Comparison.LOG.warn("[cmp-op] settle-op-already-settled"
                    + " opId=" + opId
                    + " source=" + source
                    + " compId=" + this.getId()
                    + " registrySize=" + this.opRegistry.size()
                    + " thread=" + Thread.currentThread().getName());
            // already settled; ignore.
            return null;
        }
        Comparison.LOG.info("[cmp-op] settle-op-win"
                + " opId=" + opId
                + " kind=" + op.kind()
                + " hasPromise=" + (op.promise() != null)
                + " source=" + source
                + " compId=" + this.getId()
                + " thread=" + Thread.currentThread().getName());
        // first settlement
        this.currentOpId.compareAndSet(opId, null);
        // The compareAndSet above clears the current id only if it still names this op, so
        // settling an older op never clears a newer current op. SETTLING is entered before the
        // terminal state, so observers see the op between removal and promise settlement.
        op.transitionTo(ComparisonOp.State.SETTLING);
        this.fireObservers(o -> o.operationSettling(this, op, source));

        final ScriptOperation promise = op.promise();
        // The promise exists only when the op was registered on a thread with a script event loop.
        if (promise != null) {
            if (success) {
                op.transitionTo(ComparisonOp.State.COMPLETED);
                this.logLifecycle(op.toDebugString(this.getId()) + " settledBy=" + source);
                Comparison.LOG.info("[cmp-op] js-promise-resolved"
                        + " opId=" + opId
                        + " compId=" + this.getId()
                        + " thread=" + Thread.currentThread().getName());
                ScriptAsyncDiagnostics.logOp("promise resolve()", promise);
                ScriptAsyncDiagnostics.compareFuture("settleOp(success) — op=" + opId
                        + ", kind=" + op.kind() + ", doc=" + this.getId());
                // The state is set to COMPLETED before the promise is completed, so code reacting
                // to the resolved promise already sees the terminal state.
                promise.complete();
            } else {
                op.transitionTo(ComparisonOp.State.CANCELLED);
                this.logLifecycle(op.toDebugString(this.getId())
                        + " reason=" + reason
                        + " settledBy=" + source);
                Comparison.LOG.info("[cmp-op] js-promise-rejected"
                        + " opId=" + opId
                        + " reason=" + reason
                        + " compId=" + this.getId()
                        + " thread=" + Thread.currentThread().getName());
                ScriptAsyncDiagnostics.logOp("promise reject()", promise);
                ScriptAsyncDiagnostics.compareFuture("settleOp(cancel) — op=" + opId
                        + ", kind=" + op.kind() + ", reason=" + reason
                        + ", doc=" + this.getId());
                // A failure is reported to the script as a cancellation carrying the reason, which
                // may be null.
                promise.cancel(reason);
            }
        } else {
            // On the sync path the blocked caller is woken through the done flag in done(), not
            // here, so a failure settled here does not by itself end waitTillDone.
            op.transitionTo(success ? ComparisonOp.State.COMPLETED : ComparisonOp.State.CANCELLED);
            Comparison.LOG.info("[cmp-op] settle-op-sync-no-promise"
                    + " opId=" + opId
                    + " kind=" + op.kind()
                    + " success=" + success
                    + " source=" + source
                    + " compId=" + this.getId()
                    + " thread=" + Thread.currentThread().getName());
            this.logLifecycle(op.toDebugString(this.getId()) + " (sync, no promise)"
                    + " settledBy=" + source);
        }
        // Exactly one of completed or cancelled is fired per op, and only by the settle call that
        // won the remove.
        if (success)
            this.fireObservers(o -> o.operationCompleted(this, op, source));
        else
            this.fireObservers(o -> o.operationCancelled(this, op, reason, source));
        return op;
    }

    /**
     * Forget the in-flight op after a dispatch failure.
     * Does <b>not</b> settle its JS promise; the caller must still reject the promise if present.
     */
    void clearPendingOpAfterDispatchFailure() {
        // getAndSet clears the current id even if the op was already removed, so a new op can
        // start right away.
        final UUID opId = this.currentOpId.getAndSet(null);
        if (opId != null) {
            final ComparisonOp op = this.opRegistry.remove(opId);
            if (op != null) {
                // FAILED is used here instead of CANCELLED because no promise is settled.
                // Observers get operationFailed, not operationCancelled.
                op.transitionTo(ComparisonOp.State.FAILED);
                this.logLifecycle(op.toDebugString(this.getId())
                        + " (dispatch failure, no promise settlement)");
                this.fireObservers(o -> o.operationFailed(this, op,
                        "dispatch failure before background job started",
                        "clearPendingOpAfterDispatchFailure"));
            } else
                this.logLifecycle("comp=" + this.getId() + " op=" + opId
                        + " state=FAILED (dispatch failure, op already absent)"
                        + " thread=" + Thread.currentThread().getName());
        }
    }

    /** Returns a rejected operation when an op is already in flight, otherwise null. */
    protected ScriptOperation rejectIfOverlapping(String opLabel) {
        // Any op still current blocks a new one, whether it is a compare or a print. For example,
        // a print requested during a running compare gets the rejected promise.
        final UUID existing = this.currentOpId.get();
        if (existing != null) {
            Comparison.LOG.warn("[" + opLabel + "] Rejected: pending op already in flight: "
                    + existing + " — doc=" + this.getId());
            this.logLifecycle("comp=" + this.getId()
                    + " rejectIfOverlapping opLabel=" + opLabel
                    + " existingOpId=" + existing);
            ScriptAsyncDiagnostics.compareFuture("[" + opLabel + "] Rejected overlapping op"
                    + " — existingOpId=" + existing
                    + ", doc=" + this.getId());
            // The caller wraps this already-rejected operation with asJsPromise and returns it
            // instead of registering an op.
            return ScriptOperation.rejected(
                    "Comparison already has a pending async operation — only one operation may be in flight at a time");
        }
        return null;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    public void markClosed() {
        // firstClose is computed before closed is set, so the diagnostics, the comparisonClosed
        // event and the observer clearing happen only on the first call.
        final boolean firstClose = !this.closed;
        if (firstClose)
            ScriptAsyncDiagnostics.compareFuture("markClosed() — doc=" + this.getId());
        this.closed = true;
        if (firstClose) {
            this.logLifecycle("comp=" + this.getId() + " comparisonClosed"
                    + " thread=" + Thread.currentThread().getName());
            // Observers are cleared after the close event, so later ops and settlements notify no
            // one. Observers added after close are kept, though.
            this.fireObservers(o -> o.comparisonClosed(this));
            this.observers.clear();
        }
    }

    // ---------------------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------------------

    /**
     * Starts a compare on the UI thread. With an active script event loop, returns the
     * op's pending promise. Without one, blocks in {@link #waitTillDone()} and returns a
     * settled promise.
     */
    @Override
    public Object compare() throws IOException {
        // Async here reports whether the calling thread has an event loop, which is the same test
        // registerOp uses to decide on a promise.
        Comparison.logScripting("compare start — doc=" + this.getId() + ", async=" + (ScriptEventLoop.current() != null));
        ScriptAsyncDiagnostics.log("compare() — doc=" + this.getId() + ", eventLoop=" + (ScriptEventLoop.current() != null));
        // The overlap check comes before the done flag is reset, so a rejected call cannot disturb
        // the blocking wait of the op already in flight.
        final ScriptOperation overlap = this.rejectIfOverlapping("compare");
        if (overlap != null)
            return ScriptOperation.asJsPromise(overlap);

        // "unsettled compare" flag for the blocking sync path.
        // Must be UNDER the monitor used by done()/waitTillDone().
        synchronized (this) {
            // The reset must happen before the op is dispatched. Otherwise a done() from an
            // earlier op could leave the flag true and let waitTillDone return at once.
            this.done = false;
        }

        final ComparisonOp compOp = this.registerOp(ComparisonOp.Kind.COMPARE);
        final ScriptOperation op = compOp.promise();
        ScriptAsyncDiagnostics.awaitDebug("compare() — doc=" + this.getId()
                + ", op=" + (op != null
                ? "ASYNC @" + System.identityHashCode(op) : "null (sync path)"));
        if (op != null)
            ScriptAsyncDiagnostics.logOp("promise created", op);
        // Only the async path checks the display up front. It rejects the promise and returns it
        // without ever dispatching work.
        if (op != null) {
            final Display display = Display.getDefault();

            if (display == null || display.isDisposed()) {
                ScriptAsyncDiagnostics.awaitDebug(
                        "compare() — display null/disposed BEFORE execute; failing op"
                                + " — doc=" + this.getId());
                this.failPendingOp(compOp.opId(), "UI display unavailable");
                return ScriptOperation.asJsPromise(op);
            }
        }

        try {
            // Any failure inside the UI task first fails the op, so a waiting script promise is
            // rejected, and then rethrows.
            UiExecutor.instance().execute(() -> {
                try {
                    final DeltaView view = this.deltaView();
                    if (view == null) {
                        ScriptAsyncDiagnostics.awaitDebug(
                                "compare() lambda — no DeltaView, failing op — doc=" + this.getId());
                        // The op is failed before the throw, so the catch below calls
                        // failPendingOp a second time. That second settle finds the op already
                        // removed and is ignored.
                        this.failPendingOp(compOp.opId(), "No DeltaView for docId=" + this.getId());
                        throw new IllegalStateException("No DeltaView for docId=" + this.getId());
                    }

                    ScriptAsyncDiagnostics.awaitDebug(
                            "compare() lambda — calling viewDoc — doc=" + this.getId());
                    app.viewBoss().viewDoc(view, true, null, null, false, true);
                    ScriptAsyncDiagnostics.awaitDebug(
                            "compare() lambda — viewDoc returned — doc=" + this.getId());

                } catch (final RuntimeException ex) {
                    ScriptAsyncDiagnostics.awaitDebug(
                            "compare() lambda — exception: " + ex.getMessage()
                                    + " — doc=" + this.getId());
                    // The exception message may be null, in which case the promise is rejected
                    // with a null reason.
                    this.failPendingOp(compOp.opId(), ex.getMessage());
                    throw ex;
                }
            });
        } catch (final RuntimeException ex) {
            ScriptAsyncDiagnostics.awaitDebug(
                    "compare() — UiExecutor.execute threw: " + ex.getMessage()
                            + " — doc=" + this.getId());
            // On the sync path no promise needs rejecting, so the op is left to the caller, who
            // sees the rethrown exception.
            if (op != null)
                this.failPendingOp(compOp.opId(), ex.getMessage());
            throw ex;
        }

        ScriptAsyncDiagnostics.awaitDebug(
                "compare() — UiExecutor.execute returned normally" + ", op="
                        + (op != null ? "@" + System.identityHashCode(op) : "null") + ", doc="
                        + this.getId());
        // The op is marked dispatched only after execute returns normally. If the UI task already
        // settled it, markDispatched skips the transition.
        this.markDispatched(compOp);
        Comparison.LOG.info("[cmp-op] await-begin"
                + " opId=" + compOp.opId()
                + " compId=" + this.getId()
                + " promise=" + (op != null ? "async" : "sync")
                + " thread=" + Thread.currentThread().getName());
        // On the async path the script gets the pending promise and settlement happens later
        // through done(UUID), compareEnded or failPendingOp.
        if (op != null)
            return ScriptOperation.asJsPromise(op);
        try {
            // With the async field true, waitTillDone returns immediately and a resolved promise
            // is returned even though the op may still be running.
            this.waitTillDone();
            return ScriptOperation.asJsPromise(ScriptOperation.resolved());
        } catch (final OperationCanceledException ex) {
            // A timeout or interrupt in waitTillDone cancels the op, so a later done(opId) for it
            // finds nothing to settle.
            this.failPendingOp(compOp.opId(), ex.getMessage());
            return ScriptOperation.asJsPromise(ScriptOperation.rejected(ex.getMessage()));
        }
    }

    /**
     * Op is now dispatched on the UI thread and waiting for completion.
     * Fires {@link ComparisonObserver#operationDispatched}.
     */
    private void markDispatched(ComparisonOp op) {
        if (op == null)
            return;

        Comparison.LOG.info("[cmp-op] mark-dispatched-enter"
                + " opId=" + op.opId()
                + " kind=" + op.kind()
                + " compId=" + this.getId()
                + " thread=" + Thread.currentThread().getName());

        // An op settled by the UI task before this point, for example one failed for a missing
        // view, is not moved back to DISPATCHED.
        if (this.requireActiveOp(op.opId()) == null) {
            Comparison.LOG.info("[cmp-op] mark-dispatched-skip"
                    + " opId=" + op.opId()
                    + " (already settled before dispatch)"
                    + " compId=" + this.getId()
                    + " thread=" + Thread.currentThread().getName());
            return;
        }

        op.transitionTo(ComparisonOp.State.DISPATCHED);
        // The state is read again after the transition because the transition may not take effect.
        // Observers are told only when the op really is DISPATCHED.
        if (op.state() != ComparisonOp.State.DISPATCHED)
            return;

        this.logLifecycle(op.toDebugString(this.getId()) + " source=markDispatched");
        this.fireObservers(o -> o.operationDispatched(this, op));
    }

    @Override
    protected IDeltaDoc deltaDoc() {
        final IDocBoss docBoss = app.docBoss();

        // Both checks fail with IllegalStateException, so callers such as isThreeWay, deltaModel
        // and toString throw rather than returning null.
        if (docBoss == null)
            throw new IllegalStateException("Null docBoss");

        final UUID docId = this.getId();

        if (docId == null)
            throw new IllegalStateException("Null docId");

        // Live lookup first:
        final IDeltaDoc doc = docBoss.get(docId);

        // Each successful live lookup refreshes boundDoc, so the fallback below is the most recent
        // doc the doc boss returned for this id.
        if (doc != null) {
            this.boundDoc = doc;
            return doc;
        }

        // docBoss no longer has docId: fall back to the bound doc until markClosed()
        final IDeltaDoc bound = this.boundDoc;
        // The fallback is used only while the comparison is not closed and the bound doc still
        // carries the same id. After markClosed a missing doc always throws.
        if (!this.closed && bound != null && docId.equals(bound.getId()))
            return bound;

        // The doc boss is appended through its toString to show which docs were present when the
        // lookup failed.
        throw new IllegalStateException("Cannot find doc with UID=" + docId + " in docs:" + docBoss);
    }

    public void awaitCompareOf(IDeltaDoc doc) {
        if (doc == null)
            throw new NullPointerException("'doc' cannot be 'null'");

        // The doc also becomes the fallback for deltaDoc, so it stays reachable even before the
        // doc boss knows it.
        this.boundDoc = doc;
        // Must be called after the COMPARE op is registered, because registerOp clears compareDoc.
        // Set earlier, the value is wiped and compareEnded then ignores the doc.
        this.compareDoc = doc;
    }

    /**
     * Signals that a compare of {@code doc} ended. While a COMPARE op is pending, only the doc
     * passed to {@link #awaitCompareOf(IDeltaDoc)} completes it (reference equality).
     */
    public void compareEnded(IDeltaDoc doc) {
        final UUID opId = this.currentOpId.get();
        final ComparisonOp op = opId != null ? this.opRegistry.get(opId) : null;
        // Reference equality is deliberate: only the exact object passed to awaitCompareOf counts.
        // If awaitCompareOf was never called, compareDoc is null and any non-null doc is ignored.
        // Print ops are not filtered.
        if (op != null && op.kind() == ComparisonOp.Kind.COMPARE && this.compareDoc != doc) {
            Comparison.LOG.info("[cmp-op] compare-ended-ignored"
                    + " opId=" + opId
                    + " compId=" + this.getId()
                    + " (not the awaited doc)"
                    + " thread=" + Thread.currentThread().getName());
            return;
        }
        // With no op in flight, opId is null. done(null) still sets the done flag, but settleOp
        // ignores the null id.
        this.done(opId);
    }

    @Override
    protected IDeltaModel deltaModel() {
        // This inherits deltaDoc's exceptions when the doc cannot be resolved.
        return this.deltaDoc().diffModel(0);
    }

    /** First view on this doc, looked up on the UI thread; null when closed or without a display. */
    @Override
    public DeltaView deltaView() {
        // Once closed, no view lookup is attempted, so close, compare and print all see null.
        if (this.closed) {
            ScriptAsyncDiagnostics.compareFuture(
                    "deltaView() — short-circuit, comparison closed, doc=" + this.getId());
            return null;
        }

        // A missing or disposed display means there is no UI thread to run the lookup on.
        final Display display = Display.getDefault();
        if (display == null || display.isDisposed()) {
            ScriptAsyncDiagnostics.compareFuture(
                    "deltaView() — short-circuit, display null/disposed, doc=" + this.getId());
            return null;
        }

        // The one-element array carries the result out of the lambda and is read as soon as
        // execute returns, so the lookup is expected to have run by then.
        final DeltaView[] dView = new DeltaView[1];
        UiExecutor.instance().execute(() -> {
            final List<DeltaView> views = app.viewBoss().viewsOnDoc(this.getId());
            // When several views show the doc, the first in viewsOnDoc order is used. An empty
            // list gives null.
            dView[0] = !views.isEmpty() ? views.get(0) : null;
        });
        return dView[0];
    }

    /**
     * Legacy/no-arg completion. Prefer the {@link #captureDoneCallback} or
     * {@link #done(UUID)} overload.
     */
    @Override
    public void done() {
        // Whatever op is current when this runs is settled. A late call can therefore complete a
        // newer op than the one that actually finished.
        final UUID opId = this.currentOpId.get();
        Comparison.logScripting(
                "done — doc=" + this.getId() + ", opId=" + opId + ", thread="
                        + Thread.currentThread().getName());
        Comparison.LOG.info("[cmp-op] done-noarg"
                + " opId=" + opId
                + " compId=" + this.getId()
                + " thread=" + Thread.currentThread().getName());
        // Both anomalies are only logged; the done flag is still set and settlement proceeds.
        if (opId == null)
            Comparison.LOG.warn("[cmp-op] legacy-done-noarg-no-current-op"
                    + " compId=" + this.getId()
                    + " registrySize=" + this.opRegistry.size()
                    + " thread=" + Thread.currentThread().getName());
        else if (this.opRegistry.size() > 1)
            Comparison.LOG.warn("[cmp-op] legacy-done-noarg-multiple-active-ops"
                    + " compId=" + this.getId()
                    + " registrySize=" + this.opRegistry.size()
                    + " currentOpId=" + opId
                    + " thread=" + Thread.currentThread().getName());
        ScriptAsyncDiagnostics.log("done() — doc=" + this.getId());
        ScriptAsyncDiagnostics.compareFuture(
                "done() — doc=" + this.getId() + ", currentOpId=" + opId);
        // The flag is set and notifyAll is called under the monitor that waitTillDone waits on, so
        // a waiter cannot miss the signal between its check and its wait.
        synchronized (this) {
            this.done = true;
            this.notifyAll();
        }
        // Settlement runs outside the monitor, so observers and promise callbacks do not run while
        // holding this object's lock.
        this.settleOp(opId, true, null, "done");
    }

    /**
     * Complete the operation addressed by {@code opId}.
     */
    public void done(UUID opId) {
        Comparison.logScripting("done(UUID) — doc=" + this.getId() + ", opId=" + opId
                + ", thread=" + Thread.currentThread().getName());
        Comparison.LOG.info("[cmp-op] done-with-id"
                + " opId=" + opId
                + " compId=" + this.getId()
                + " thread=" + Thread.currentThread().getName());
        ScriptAsyncDiagnostics.compareFuture(
                "done(UUID) — doc=" + this.getId() + ", opId=" + opId);
        // synchronization matters only when the sync waitTill is being used:
        synchronized (this) {
            // The flag is set even if opId names an op that is already settled or unknown. That
            // wakes a blocked sync caller regardless of which op ended.
            this.done = true;
            this.notifyAll();
        }
        this.settleOp(opId, true, null, "done");
    }

    public void failPendingOp(String reason) {
        // The current op is read at call time. With nothing in flight the id is null and settleOp
        // does nothing.
        this.failPendingOp(this.currentOpId.get(), reason);
    }

    /**
     * Cancel the op for an explicit {@code opId}, then settle its Promise.
     */
    public void failPendingOp(UUID opId, String reason) {
        Comparison.logScripting("failPendingOp(UUID) — doc=" + this.getId() + ", opId=" + opId + ", reason=" + reason);
        Comparison.LOG.info("[cmp-op] fail-pending-op"
                + " opId=" + opId
                + " reason=" + reason
                + " compId=" + this.getId()
                + " thread=" + Thread.currentThread().getName());
        ScriptAsyncDiagnostics.log(
                "failPendingOp(UUID) — doc=" + this.getId() + ", opId=" + opId + ", reason="
                        + reason);
        ScriptAsyncDiagnostics.compareFuture("failPendingOp(UUID) — doc=" + this.getId()
                + ", opId=" + opId + ", reason=" + reason);
        Comparison.LOG.debug("cancelling pending async op — opId=" + opId + ", reason=" + reason
                + ", doc=" + this.getId() + ", thread=" + Thread.currentThread().getName());
        // This never touches the done flag, so a sync caller blocked in waitTillDone keeps waiting
        // until done() or the timeout.
        this.settleOp(opId, false, reason, "failPendingOp");
    }

    public void fireComparisonChanged(ComparisonEvent event) {
        // The listeners are collected into a fresh list first, then called in order. An exception
        // from a listener propagates and skips the remaining ones, unlike observer notification.
        final List<ComparisonListener> listeners = this.getComparisonListeners();

        for (final ComparisonListener listener : listeners)
            listener.comparisonChanged(event);
    }

    private List<ComparisonListener> getComparisonListeners() {
        // The inherited listener list may hold other object types; only ComparisonListener
        // instances receive comparison events.
        final List<ComparisonListener> listeners = new LinkedList<ComparisonListener>();

        for (final Object obj : this.getListeners())
            if (obj instanceof ComparisonListener)
                listeners.add((ComparisonListener) obj);

        return listeners;
    }

    /**
     * Each call resolves the doc again, so it throws IllegalStateException once the doc is gone
     * and the comparison is closed.
     */
    public boolean isThreeWay() {
        return this.deltaDoc().isThreeWay();
    }

    public boolean isWorking() {
        return this.deltaDoc().isWorking();
    }

    /** Prints the comparison's view; rejected while another op is in flight. */
    @Override
    public Object print() {
        Comparison.logScripting("print start — doc=" + this.getId() + ", async=" + (ScriptEventLoop.current() != null));
        // This shares the single in-flight slot with compare, so a print during a compare is
        // rejected.
        final ScriptOperation overlap = this.rejectIfOverlapping("print");
        if (overlap != null)
            return ScriptOperation.asJsPromise(overlap);

        // This resets the done flag for the blocking path, as compare does, before the print op is
        // registered.
        synchronized (this) {
            this.done = false;
        }

        final ComparisonOp printOp = this.registerOp(ComparisonOp.Kind.PRINT);
        final ScriptOperation op = printOp.promise();

        // A missing view fails the print op before the exception is thrown.
        UiExecutor.instance().execute(() -> {
            final DeltaView dView = this.deltaView();
            // The view doubles as the printable and as the source of the status-line progress
            // monitor.
            if (dView != null)
                app.printBoss().print((IPrintable) dView, StatusLineProgressMonitor.createInstance(dView), false);
            else {
                this.failPendingOp(printOp.opId(), "No delta view");
                throw new IllegalStateException("No delta view");
            }
        });
        // If the UI task already failed the op for a missing view, markDispatched skips it.
        this.markDispatched(printOp);
        if (op != null)
            return ScriptOperation.asJsPromise(op);
        try {
            // Sync path: the print counts as finished only when done() or done(opId) is signalled.
            this.waitTillDone();
            return ScriptOperation.asJsPromise(ScriptOperation.resolved());
        } catch (final OperationCanceledException ex) {
            this.failPendingOp(printOp.opId(), ex.getMessage());
            return ScriptOperation.asJsPromise(ScriptOperation.rejected(ex.getMessage()));
        }
    }

    public void printPreview() {
        // This runs on the calling thread. The view's own print and page-setup actions are handed
        // to the preview so it offers the same commands.
        final DeltaView dView = this.deltaView();
        final DeltaActionController dCtlr = dView.controller();

        com.garmedor.App.instance().printBoss().printPreview((IPrintable) dView,
                dCtlr.getAction(ActionFactory.PRINT.getId()), dCtlr.getAction("pageSetup"));
    }

    @Override
    public void removeListener(ComparisonListener listener) {
        // Null is rejected for symmetry with addListener instead of being ignored.
        if (listener == null)
            throw new NullPointerException("'listener' cannot be 'null'");

        this.removeListenerObject(listener);
    }

    protected void setComparisonListener(ComparisonListener listener) {
        if (listener == null)
            throw new NullPointerException("'listener' cannot be 'null'");

        this.addListenerObject(listener);
        // Adding a listener after construction also switches the comparison to non-blocking, so
        // waitTillDone stops waiting from then on.
        this.async = true;
    }

    @Override
    public String toString() {
        // The text comes from the doc, so toString throws IllegalStateException when the doc
        // cannot be resolved.
        return this.deltaDoc().toString();
    }

    /** See the class-level doc */
    @Override
    public void waitTillDone() {
        // A comparison with a listener never blocks; callers are expected to learn of completion
        // through listener events.
        if (this.async)
            return;

        // Blocking the UI thread would also block the UI tasks that lead to done(), so the call is
        // refused there.
        UiExecutor.instance().requireNotUiThread();

        synchronized (this) {
            final long timeoutMs = Comparison.waitTimeoutMs();
            // The deadline is fixed once, so spurious wakeups only shorten later waits. For
            // example, with a 300000 ms timeout and a wakeup after 100000 ms, the next wait is
            // about 200000 ms.
            final long deadline = System.currentTimeMillis() + timeoutMs;

            // The loop re-checks the flag after every wakeup, because notifyAll may come from an
            // unrelated done() or return before the flag is set.
            while (!this.done) {
                final long remaining = deadline - System.currentTimeMillis();
                // remaining reaches zero or below only after the full timeout has passed without
                // done being set.
                if (remaining <= 0) {
                    this.logWaitTimeout(timeoutMs);
                    throw new OperationCanceledException(
                            "Script operation timed out after " + timeoutMs
                                    + " ms waiting for done() — doc=" + this.getId()
                                    + ". done() was never signalled; check that all compare/sync/report/merge/print paths call done() in a finally block.");
                }
                try {
                    // wait releases the monitor, letting done() acquire it to set the flag and
                    // notify.
                    this.wait(remaining);
                } catch (final InterruptedException e) {
                    // The interrupt status is restored before converting the interrupt into a
                    // cancellation, so code higher up can still see it.
                    Thread.currentThread().interrupt();
                    throw new OperationCanceledException();
                }
            }
        }
    }

    private void logWaitTimeout(long timeoutMs) {
        final StringBuilder sb = new StringBuilder();
        sb.append("waitTillDone() timed out after ").append(timeoutMs).append(" ms")
                .append(" — doc=").append(this.getId())
                .append(", thread=").append(Thread.currentThread().getName());
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The stack is read from index 3, skipping the innermost frames, and at most 11 frames
        // (indices 3 through 13) are appended, so the log shows who was waiting without a full
        // trace.
        for (int i = 3; i < Math.min(stack.length, 14); i++)
            sb.append("\n\tat ").append(stack[i]);
        Comparison.LOG.error(sb.toString());
    }

}
