/*
 * Static logging helpers for the async scripting code, each writing one info line only when its
 * flag is on. log, logOp and logPending share the "[script-async] " prefix and follow DEBUG; the
 * remaining helpers follow DEBUG_ASYNC_AWAIT and use their own bracketed tags. Operations and
 * loops are identified by System.identityHashCode, and every message ends with the current thread
 * name so interleavings across threads can be read from the log.
 */
package com.garmedor.internal.script;

import com.garmedor.script.ScriptOperation;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/**
 * Diagnostics helpers for async scripting. Active only when the
 * {@code dw.debugScriptingAsync} or {@code dw.debugAsyncAwait} system property is set.
 */
public final class ScriptAsyncDiagnostics {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptAsyncDiagnostics.class);
	/**
	 * Boolean.getBoolean is true only when the property equals "true" ignoring case, and it is
	 * read once at class initialisation, so setting the property later has no effect.
	 */
	static final boolean DEBUG = Boolean.getBoolean("dw.debugScriptingAsync");
	/** Additional diagnostic logging for async/await debugging. */
	public static final boolean DEBUG_ASYNC_AWAIT = Boolean.getBoolean("dw.debugAsyncAwait");

	private static final String PREFIX = "[script-async] ";

	private ScriptAsyncDiagnostics() {
	}

	public static void log(String msg) {
		if (DEBUG) {
			LOG.info(PREFIX + msg);
		}
	}

	public static void logOp(String msg, ScriptOperation op) {
		if (DEBUG) {
			LOG.info(PREFIX + msg + " — op=" + System.identityHashCode(op)
					+ ", status=" + op.bridgeStatus()
					+ ", thread=" + Thread.currentThread().getName());
		}
	}

	public static void logPending(String msg, ScriptEventLoop loop) {
		// A null loop is skipped rather than logged.
		if (DEBUG && loop != null) {
			LOG.info(PREFIX + msg + " — pending=" + loop.pendingCount()
					+ ", thread=" + Thread.currentThread().getName());
		}
	}

	public static void awaitDebug(String msg) {
		if (DEBUG_ASYNC_AWAIT) {
			LOG.info("[await-debug] " + msg + " — thread=" + Thread.currentThread().getName());
		}
	}

	public static void eventLoop(String msg) {
		if (DEBUG_ASYNC_AWAIT) {
			LOG.info("[event-loop] " + msg + " — thread=" + Thread.currentThread().getName());
		}
	}

	public static void promiseBridge(String msg, ScriptOperation op) {
		if (DEBUG_ASYNC_AWAIT) {
			// The event loop appears as "@" plus its identity hash, or "null" when the op has
			// none.
			LOG.info("[promise-bridge] " + msg + " — op=" + System.identityHashCode(op)
					+ ", status=" + op.bridgeStatus()
					+ ", eventLoop=" + (op.bridgeEventLoop() != null ? "@" + System.identityHashCode(op.bridgeEventLoop()) : "null")
					+ ", thread=" + Thread.currentThread().getName());
		}
	}

	public static void compareFuture(String msg) {
		if (DEBUG_ASYNC_AWAIT) {
			LOG.info("[compare-future] " + msg + " — thread=" + Thread.currentThread().getName());
		}
	}

	public static void compareFuture(String msg, ScriptOperation op) {
		if (DEBUG_ASYNC_AWAIT) {
			// This overload alone accepts a null op and logs "op=null" in place of the status.
			if (op != null) {
				LOG.info("[compare-future] " + msg + " — op=" + System.identityHashCode(op)
						+ ", status=" + op.bridgeStatus()
						+ ", thread=" + Thread.currentThread().getName());
			} else {
				LOG.info("[compare-future] " + msg + " — op=null"
						+ ", thread=" + Thread.currentThread().getName());
			}
		}
	}

	public static void resolveDispatch(String msg, ScriptOperation op, String resolveScript) {
		if (DEBUG_ASYNC_AWAIT) {
			LOG.info("[resolve-dispatch] " + msg + " — op=" + System.identityHashCode(op)
					+ ", status=" + op.bridgeStatus()
					+ ", hasFulfill=" + (op.bridgeStoredFulfill() != null)
					+ ", script=" + (resolveScript.length() > 60 ? resolveScript.substring(0, 60) + "…" : resolveScript)
					+ ", thread=" + Thread.currentThread().getName());
		}
	}

	public static void resolveComplete(String msg, ScriptOperation op) {
		if (DEBUG_ASYNC_AWAIT) {
			LOG.info("[resolve-complete] " + msg + " — op=" + System.identityHashCode(op)
					+ ", status=" + op.bridgeStatus()
					+ ", thread=" + Thread.currentThread().getName());
		}
	}
}
