package com.garmedor.script;

import com.garmedor.internal.script.ScriptAsyncDiagnostics;

/**
 * Promise-like result of a script operation. It is settled once through
 * {@link #complete()}, {@link #fail(String)} or {@link #cancel(String)};
 * registered callbacks are delivered through the installed
 * {@link GraalThenableBridge}, routed through the {@link EventLoop} when one
 * is attached.
 */
public final class ScriptOperation {

    /**
     * PENDING is the only state that can change; every other state is final.
     */
    public enum Status { PENDING, RESOLVED, REJECTED, CANCELLED }

    /**
     * Wraps an operation into a native script promise.
     */
    public interface NativePromiseWrapper {
        Object wrap(ScriptOperation op);
    }

    /**
     * Bridge used to deliver settlement to script callbacks.
     */
    public interface GraalThenableBridge {

        void invokeSettled(
            ScriptOperation op,
            Object fulfillFn,
            Object rejectFn,
            String rejectReason);

        void deliverResolution(ScriptOperation op);
    }

    /**
     * Volatile so that a bridge installed on one thread is seen by script threads. While none is
     * installed, settlement is silently not delivered.
     */
    private static volatile GraalThenableBridge graalBridge = null;

    private static volatile NativePromiseWrapper nativeWrapper = null;

    /** Installs the bridge used to deliver settlement. */
    public static void installGraalBridge(GraalThenableBridge b) { graalBridge = b; }

    /** Installs the native promise wrapper. */
    public static void installNativeWrapper(NativePromiseWrapper w) { nativeWrapper = w; }

    /** Returns the wrapped promise, or the operation itself if no wrapper is installed. */
    public static Object asJsPromise(ScriptOperation op) {
        final NativePromiseWrapper w = nativeWrapper;
        return w != null ? w.wrap(op) : op;
    }

    /**
     * Hooks notified when callbacks are registered and when the operation settles.
     */
    public interface EventLoop {
        void onReady(ScriptOperation op);
        void onThenRegistered(ScriptOperation op);
    }

    private volatile Status status;
    private volatile String rejection;
    /**
     * Written only under the lock in then(). A second then() replaces the earlier callbacks rather
     * than adding to them.
     */
    private Object storedFulfill;
    private Object storedReject;
    private final EventLoop eventLoop;

    private ScriptOperation(Status status, String rejection, EventLoop eventLoop) {
        this.status = status;
        this.rejection = rejection;
        this.eventLoop = eventLoop;
    }

    /**
     * Created already settled and without an event loop, so then() calls the bridge synchronously.
     */
    public static ScriptOperation resolved() { return new ScriptOperation(Status.RESOLVED, null, null); }

    public static ScriptOperation rejected(String reason) {
        Status st = Status.REJECTED;
        return new ScriptOperation(st, reason != null ? reason : "Script operation failed", null);
    }

    /** Pending operation attached to the given event loop. */
    public static ScriptOperation pending(EventLoop loop) {
        ScriptOperation op = new ScriptOperation(Status.PENDING, null, loop);
        ScriptAsyncDiagnostics.promiseBridge("pending() — created", op);
        return op;
    }

    public boolean isResolved() { return status == Status.RESOLVED; }

    public boolean isCancelled() { return status == Status.CANCELLED; }

    public String rejectionReason() { return rejection; }

    public Status bridgeStatus() { return status; }

    public String bridgeRejection() { return rejection; }

    public Object bridgeStoredFulfill() { return storedFulfill; }

    public Object bridgeStoredReject() { return storedReject; }

    public EventLoop bridgeEventLoop() { return eventLoop; }

    public void complete() {
        // The lock makes exactly one of complete, fail or cancel win. Logging and onReady run
        // outside the lock, so a callback cannot deadlock against this operation.
        synchronized (this) {
            if (status != Status.PENDING) return;
            status = Status.RESOLVED;
        }
        ScriptAsyncDiagnostics.logOp("future resolved", this);
        if (eventLoop != null) eventLoop.onReady(this);
    }

    public void fail(String message) {
        synchronized (this) {
            if (status != Status.PENDING) return;
            status = Status.REJECTED;
            // A null message is replaced by a default text, so a rejected operation always carries
            // a reason.
            rejection = message != null ? message : "Script operation failed";
        }
        ScriptAsyncDiagnostics.logOp("future rejected", this);
        if (eventLoop != null) eventLoop.onReady(this);
    }

    /**
     * Cancels the operation if it is still pending.
     */
    public void cancel(String reason) {
        synchronized (this) {
            if (status != Status.PENDING) return;
            status = Status.CANCELLED;
            // The cancellation reason is kept in the same field as a rejection, so
            // rejectionReason() also reports it.
            rejection = reason != null ? reason : "Script operation cancelled";
        }
        ScriptAsyncDiagnostics.logOp("future rejected (cancelled)", this);
        if (eventLoop != null) eventLoop.onReady(this);
    }

    /**
     * Registers the callbacks. With an event loop, delivery is routed through it;
     * without one, an already settled operation invokes the bridge directly.
     */
    public Object then(Object onFulfilled, Object onRejected) {
        Status cur;
        String rej;
        // The status, the rejection and the stored callbacks are taken together. This keeps a
        // concurrent settle from slipping in between the check and the registration.
        synchronized (this) {
            cur = status;
            rej = rejection;
            storedFulfill = onFulfilled;
            storedReject = onRejected;
            if (cur == Status.PENDING) {
                ScriptAsyncDiagnostics.logOp("await registered", this);
                ScriptAsyncDiagnostics.promiseBridge(
                    "then() PENDING — registering callbacks", this);
                // With an event loop the callbacks are delivered later through onReady. Without
                // one, a pending operation is only delivered if something else calls the bridge.
                if (eventLoop != null) eventLoop.onThenRegistered(this);
                return null;
            }
            // Even an operation that is already settled goes through the event loop when one
            // exists. This keeps delivery on the loop's thread and order.
            if (eventLoop != null) {
                ScriptAsyncDiagnostics.promiseBridge(
                    "then() fast-complete — routing through event loop, status=" + cur, this);
                eventLoop.onThenRegistered(this);
                return null;
            }
        }
        ScriptAsyncDiagnostics.promiseBridge(
            "then() settled (no event loop) — invoking synchronously, status=" + cur, this);
        // Read once into a local, because the volatile field could change between the null check
        // and the call.
        final GraalThenableBridge gb = graalBridge;
        if (gb != null) gb.invokeSettled(this, onFulfilled, onRejected, rej);
        return null;
    }

    /**
     * Delivers the settlement to the installed bridge.
     */
    public void applyResolution() {
        ScriptAsyncDiagnostics.promiseBridge(
            "applyResolution() — delivering to Graal bridge", this);
        final GraalThenableBridge gb = graalBridge;
        if (gb != null) gb.deliverResolution(this);
        ScriptAsyncDiagnostics.promiseBridge(
            "applyResolution() — Graal bridge returned", this);
    }
}
