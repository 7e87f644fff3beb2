package com.garmedor.script;

import com.garmedor.internal.script.ScriptAsyncDiagnostics;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

/**
 * GraalVM-specific glue that teaches {@link ScriptOperation} how to bridge the
 * JS {@code .then()} API to whatever engine is currently running.
 * <h3>What it does</h3>
 * <ul>
 *   <li><b>{@code deliverResolution}</b> — Delegates to {@link #invokeSettled}
 *       with the operation's stored callbacks and rejection message.</li>
 *   <li><b>{@code invokeSettled}</b> — Executes the requested callback
 *       ({@code onFulfilled} for RESOLVED, {@code onRejected} for
 *       REJECTED/CANCELLED) on the current thread.</li>
 *   <li><b>{@code prepareDirectEval}</b> — Injects the stored resolve/reject
 *       callback (and rejection argument) as JS globals in the evaluation
 *       context, then returns a short JS snippet that calls the callback
 *       in-line.</li>
 * </ul>
 * <h3>Wrapping in a native Promise</h3>
 * <p>
 * Operations are wrapped in a genuine JS {@code Promise} (via
 * {@link #wrapInNativePromise}) so that {@code promise.then()},
 * {@code promise.catch()}, {@code await promise}, and
 * {@code Promise.all([…])} all work as expected.
 * <p>
 * The static initializer installs this class as the global bridge and
 * native wrapper of {@link ScriptOperation}.
 */
public final class ScriptOperationGraalSupport implements ScriptOperation.GraalThenableBridge {

    /**
     * Forces class loading and static init so the bridge is ready before
     * any script evaluates.
     */
    public static void ensureInstalled() {
    }
    static {
        // The bridge is installed before the native wrapper, so wrapping, whose then() may settle
        // through the bridge, never runs without it.
        var inst = new ScriptOperationGraalSupport();
        ScriptOperation.installGraalBridge(inst);
        // Wrap each op in a native JS Promise so consumer code can attach
        // .then/.catch, use Promise.all, and await it.
        ScriptOperation.installNativeWrapper(ScriptOperationGraalSupport::wrapInNativePromise);
    }

    // ── Direct-eval bridge ───────────────────────────────────────────────

    /**
     * Prepares the direct-eval fast path for an already-settled operation.
     * Injects the stored callback as a JS global and returns the in-line
     * callback invocation expression.
     */
    public static String prepareDirectEval(ScriptOperation op, Value bindings) {
        ScriptOperation.Status s = op.bridgeStatus();
        ScriptAsyncDiagnostics.promiseBridge("prepareDirectEval — status=" + s
                + ", hasFulfill=" + (op.bridgeStoredFulfill() != null)
                + ", hasReject=" + (op.bridgeStoredReject() != null), op);

        if (s == ScriptOperation.Status.RESOLVED) {
            bindings.putMember("__dwResolveFn", op.bridgeStoredFulfill());
            ScriptAsyncDiagnostics.promiseBridge("prepareDirectEval — resolve path", op);
            // The global is read into a local and then nulled, so a later eval in the same
            // bindings cannot call the stored fulfill callback a second time. The typeof guard
            // makes a missing or non-function callback a no-op.
            return "var __f=__dwResolveFn;__dwResolveFn=null;"
                 + "if(typeof __f==='function')__f();";
        }

        // Every non-RESOLVED status takes the reject path. A cancellation reaches JS as a
        // ScriptCancellationError built from the message, while other statuses pass the raw
        // rejection string.
        Object rejectionArg = s == ScriptOperation.Status.CANCELLED
                ? (Object)new ScriptCancellationError(op.bridgeRejection())
                : op.bridgeRejection();
        bindings.putMember("__dwRejectFn", op.bridgeStoredReject());
        bindings.putMember("__dwRejectArg", rejectionArg);
        ScriptAsyncDiagnostics.promiseBridge("prepareDirectEval — reject path, status=" + s, op);
        // Both globals are cleared before the call, so the callback and its argument are not left
        // visible to later scripts and cannot be invoked twice.
        return "var __f=__dwRejectFn,__a=__dwRejectArg;__dwRejectFn=null;__dwRejectArg=null;"
             + "if(typeof __f==='function')__f(__a);";
    }

    /**
     * Wraps a {@link ScriptOperation} in a native JS {@code Promise}
     * so consumer code can use the full Promise API ({@code .then()},
     * {@code .catch()}, {@code .finally()}, {@code Promise.all}, {@code await}).
     * Returns the operation itself when no polyglot context is current.
     */
    static Object wrapInNativePromise(ScriptOperation op) {
        Context ctx;
        try {
            ctx = Context.getCurrent();
        } catch (IllegalStateException e) {
            ctx = null;
        }
        // Without a current polyglot context there is nothing to evaluate JS in, so the caller
        // receives the bare operation instead of a Promise.
        if (ctx == null) {
            ScriptAsyncDiagnostics.promiseBridge("wrapInNativePromise — no context, returning op directly", op);
            return op;
        }
        ScriptAsyncDiagnostics.promiseBridge("wrapInNativePromise — wrapping in native Promise", op);
        // The wrapper forwards the op's own then() to the Promise's resolve and reject, so native
        // .then, await and Promise.all settle exactly when the operation does.
        Value wrapper = ctx.eval("js",
                "(function(__op){return new Promise(function(r,j){__op.then(r,j);});})");
        return wrapper.execute(op);
    }

    // ── Callback invocation ──────────────────────────────────────────────

    @Override
    public void deliverResolution(ScriptOperation op) {
        ScriptAsyncDiagnostics.promiseBridge("GraalSupport.deliverResolution — begin", op);
        invokeSettled(op,
                op.bridgeStoredFulfill(),
                op.bridgeStoredReject(),
                op.bridgeRejection());
        ScriptAsyncDiagnostics.promiseBridge("GraalSupport.deliverResolution — end", op);
    }

    @Override
    public void invokeSettled(ScriptOperation op,
                               Object onFulfilled, Object onRejected, String rejectionMsg) {
        var cur = op.bridgeStatus();
        ScriptAsyncDiagnostics.promiseBridge("GraalSupport.invokeSettled — status=" + cur
                + ", hasFulfill=" + (onFulfilled != null) + ", hasReject=" + (onRejected != null), op);
        // A status other than RESOLVED, CANCELLED or REJECTED invokes no callback, even though the
        // closing log line still reports one as invoked.
        if (cur == ScriptOperation.Status.RESOLVED) {
            executeVoid(onFulfilled);
        } else if (cur == ScriptOperation.Status.CANCELLED) {
            executeReject(onRejected, new ScriptCancellationError(rejectionMsg));
        } else if (cur == ScriptOperation.Status.REJECTED) {
            executeReject(onRejected, rejectionMsg);
        }
        ScriptAsyncDiagnostics.promiseBridge("GraalSupport.invokeSettled — callback invoked", op);
    }

    // ── GraalVM helpers ──────────────────────────────────────────────────

    private static void executeVoid(Object callback) {
        // A null, a non-Value or a non-executable callback is skipped silently rather than raising
        // an error.
        if (callback instanceof Value value && value.canExecute()) {
            value.executeVoid();
        }
    }

    private static void executeReject(Object callback, Object argument) {
        if (callback instanceof Value value && value.canExecute()) {
            value.execute(argument);
        }
    }
}
