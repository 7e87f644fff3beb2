package com.garmedor;

import com.garmedor.internal.script.App;
import com.garmedor.internal.script.Comparison;
import com.garmedor.internal.script.ScriptAsyncDiagnostics;
import com.garmedor.internal.script.ScriptBreakpointModel;
import com.garmedor.internal.script.ScriptDebugSession;
import com.garmedor.internal.script.ScriptEventLoop;
import com.garmedor.script.IScriptDebugListener;
import com.garmedor.script.ScriptOperation;
import com.garmedor.script.ScriptOperationGraalSupport;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.script.ScriptException;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;

/**
 * Executes scripts through the GraalVM polyglot API.
 *
 * <p>The user script is wrapped in an async IIFE and evaluated in a fresh
 * {@link Context}. Async operations are tracked by a {@link ScriptEventLoop};
 * promise continuations are <strong>direct-evalled</strong> via
 * {@code context.eval(languageId, snippetString)} as each {@link ScriptOperation}
 * becomes ready, until no operation is pending.
 *
 * <p>Diagnostic lines go through {@code ScriptAsyncDiagnostics}; additional
 * {@code [dw-scripting]} lines are written when {@code -Ddw.debugScripting=true}.
 */
final class ScriptRunnerGraalVM extends BaseScriptRunner {

	/**
	 * Read once when the class loads, so changing the system property later has no effect on this
	 * runner.
	 */
	static final boolean DEBUG_SCRIPTING = Boolean.getBoolean("dw.debugScripting");
	private static final String SCRIPTING_PREFIX = "[dw-scripting] ";
	private static final Logger SCRIPTING_LOG = LoggerFactory.getLogger(ScriptRunnerGraalVM.class);

	private static void logScripting(String msg) {
		if (DEBUG_SCRIPTING) SCRIPTING_LOG.info(SCRIPTING_PREFIX + msg);
	}

	static {
		// Runs before any instance exists, so every Context built by evaluateImpl sees the Graal
		// support already installed.
		ScriptOperationGraalSupport.ensureInstalled();
	}

	private static final boolean NASHORN_COMPAT = false;

	private final String languageId;

	private volatile ScriptEventLoop activeEventLoop = null;

	/** Enables Truffle debug session for breakpoint / debugger-statement support. */
	private volatile boolean debugMode = true;

	/** Listeners notified of suspend/resume while a script is running. */
	private final List<IScriptDebugListener> debugListeners = new CopyOnWriteArrayList<>();

	/** Active debug session, non-null only during script execution when debug is active. */
	private volatile ScriptDebugSession activeDebugSession = null;

	/**
	 * Workflow parameters to bind into every script run as a {@code workflow} global.
	 * Cleared after each {@link #evaluateImpl} call to avoid leaking into the next script.
	 */
	private volatile Map<String, String> workflowParameters = Collections.emptyMap();

	/**
	 * Only "application/javascript" maps to a language id; any other MIME type fails here rather
	 * than at the first evaluation.
	 */
	ScriptRunnerGraalVM(String mimeType) {
		super(mimeType, ScriptRunnerGraalVM.class);
		this.languageId = switch (mimeType) {
			case "application/javascript" -> "js";
			default -> throw new IllegalArgumentException("Unsupported language: " + mimeType);
		};
	}

	/**
	 * Enable or disable the interactive JS debugger.
	 * When enabled, scripts containing breakpoints or {@code debugger;} statements
	 * will suspend and fire {@link IScriptDebugListener} events.
	 * Scripts without debug triggers pay zero overhead.
	 *
	 * @param enabled {@code true} to enable the debugger
	 */
	public void setDebugMode(boolean enabled) {
		this.debugMode = enabled;
	}

	/**
	 * Sets the workflow parameters to be bound as a {@code workflow} global
	 * in the next script run. The map is cleared automatically after evaluation.
	 *
	 * @param parameters the parameters to bind
	 */
	public void setWorkflowParameters(Map<String, String> parameters) {
		// A defensive copy wrapped read-only, so later changes by the caller do not reach the
		// script; null and empty both become the shared empty map.
		this.workflowParameters = (parameters == null || parameters.isEmpty())
				? Collections.emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
	}

	/**
	 * Clears workflow parameters without evaluating any script.
	 */
	public void clearWorkflowParameters() {
		this.workflowParameters = Collections.emptyMap();
	}

	public void addDebugListener(IScriptDebugListener listener) {
		if (listener != null) debugListeners.add(listener);
	}

	public void removeDebugListener(IScriptDebugListener listener) {
		debugListeners.remove(listener);
	}

	/** Resumes execution from a debugger statement or breakpoint. */
	public void continueScript() {
		ScriptDebugSession session = activeDebugSession;
		if (session != null) session.continueExecution();
	}

	/** Steps over the current debugger statement or breakpoint. */
	public void stepOver() {
		ScriptDebugSession session = activeDebugSession;
		if (session != null) session.stepOver();
	}

	/** Returns true if the script is currently suspended at a breakpoint or debugger statement. */
	public boolean isScriptSuspended() {
		ScriptDebugSession session = activeDebugSession;
		return session != null && session.isSuspended();
	}

	/**
	 * Resumes a suspended debugger first, since a script thread blocked on the suspension latch
	 * could never observe the graceful cancel on the event loop.
	 */
	@Override
	public void cancelRunning(String reason) {
		ScriptDebugSession session = activeDebugSession;
		if (session != null && session.isSuspended()) {
			session.forceResume(reason);
		}
		ScriptEventLoop loop = activeEventLoop;
		if (loop != null) {
			LOG.debug("SE-7 cancelRunning (graceful) — reason=" + reason
					+ ", thread=" + Thread.currentThread().getName());
			loop.cancelGracefully(reason);
		} else {
			LOG.debug("SE-7 cancelRunning — no active script, ignoring");
		}
	}

	@Override
	protected void evaluateImpl(String script) throws ScriptException {
		// The name drives breakpoint lookup and the source URI, so a missing name still yields the
		// stable key "<script>".
		String scriptName = currentScriptName != null ? currentScriptName : "<script>";

		// Check whether debug mode should be active for this script.
		boolean shouldDebug = debugMode
				&& (!ScriptBreakpointModel.get().isEmpty(scriptName) || containsDebuggerKeyword(script));

		// Each script gets its own Context; cross-script isolation is natural.
		HostAccess.Builder hostAccess = HostAccess.newBuilder(HostAccess.ALL)
			.targetTypeMapping(
				List.class,
				Object.class,
				value -> value != null,
				value -> value,
				HostAccess.TargetMappingPrecedence.HIGHEST
			);
		// Host class lookup accepts every class name and host access starts from ALL, so scripts
		// can reach any Java class visible to this loader: the context class loader of the script
		// thread, which under OSGi must see both the languages (polyglot bundle) and the script API.
		Thread.currentThread().setContextClassLoader(new ClassLoader(Context.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				return ScriptRunnerGraalVM.class.getClassLoader().loadClass(name);
			}
		});
		Context.Builder builder = Context.newBuilder(languageId)
				.allowHostClassLookup(className -> true)
				.allowHostAccess(hostAccess.build())
				// Script output goes to System.out / System.err (wrapped by a DualPrintStream).
				.out(System.out)
				.err(System.err);
		// A new Context per run means globals from one script never survive into the next; it is
		// closed in the finally block.
		Context context = builder.build();

		logScripting("script start — name=" + scriptName
				+ ", thread=" + Thread.currentThread().getName()
				+ ", stdout→System.out (DualPrintStream), stderr→System.err");

		ScriptEventLoop eventLoop = ScriptEventLoop.create();
		// Published before evaluation so cancelRunning on another thread can reach this loop while
		// the script runs.
		activeEventLoop = eventLoop;

		// Open debug session before evaluating the script.
		ScriptDebugSession debugSession = null;
		// The session must start before the first eval or breakpoints on top-level statements
		// would be missed.
		try {
			if (shouldDebug) {
				debugSession = new ScriptDebugSession(scriptName, ScriptBreakpointModel.get(), debugListeners);
				debugSession.start(context.getEngine());
				activeDebugSession = debugSession;
				LOG.debug("SE-8 debug session active — script=" + scriptName);
			}
			App app = App.instance();

			// The same App instance is exposed under two global names, "App" and "dw".
			context.getBindings(languageId).putMember("App", app);
			context.getBindings(languageId).putMember("dw", app);

			// Bind workflow parameters as a global object named {@code workflow}.
			Map<String, String> wfParams = workflowParameters;
			// The workflow global is absent, not an empty object, when no parameters were set.
			if (!wfParams.isEmpty()) {
				context.getBindings(languageId).putMember("workflow", new LinkedHashMap<>(wfParams));
			}

			// Wrap the user script in an async IIFE; a rejection is recorded in __dwErr
			// and rethrown once the event loop has drained.
			String[] __scriptErrorHolder = new String[1];
			// A one-slot Java array lets the JS rejection handler hand its message back to Java
			// after the loop drains.
			context.getBindings(languageId).putMember("__dwErr", __scriptErrorHolder);

			// The wrapper puts one line before the user's first line;
			// ScriptDebugSession.ASYNC_IIFE_LINE_OFFSET assumes exactly this, so editing the
			// prefix shifts every breakpoint. A null or undefined rejection becomes "Script
			// error".
			String scriptForEval = "(async function _dwScript() {\n" + script + "\n})()"
					+ ".then(null, function(e) { __dwErr[0] = (e == null) ? 'Script error' : (e.message || String(e)); });";

			// Breakpoints match by source URI, so the debug path must build a Source with the same
			// URI the session installed breakpoints against.
			if (shouldDebug) {
				try {
					Source source = Source.newBuilder(languageId, scriptForEval, scriptName + ".js")
							.uri(ScriptDebugSession.toSourceUri(scriptName))
							.build();
					context.eval(source);
				} catch (IOException e) {
					throw new ScriptException("SE-8: failed to build debug source: " + e.getMessage());
				}
			} else {
				context.eval(languageId, scriptForEval);
			}

			// Each wait below is bounded per operation, not over the whole run; a script with many
			// slow steps may run far longer than this.
			long timeoutMs = Comparison.waitTimeoutMs();
			final long gracefulFallbackMs =
					Long.getLong("dw.script.gracefulCancelTimeoutMs", 10_000L);

			ScriptAsyncDiagnostics.awaitDebug(
					"initial eval returned — hasPending=" + eventLoop.hasPending()
							+ ", hasQueuedResolutions=" + eventLoop.hasQueuedResolutions()
							+ ", pendingCount=" + eventLoop.pendingCount()
							+ ", script=" + scriptName);

			// If no async ops were registered the script finished synchronously
			if (eventLoop.hasPending()) {
				LOG.debug("SE-4 event loop entered — thread=" + Thread.currentThread().getName()
						+ ", pending=" + eventLoop.pendingCount());
				logScripting("event-loop entered — pending=" + eventLoop.pendingCount()
						+ ", name=" + scriptName);
			} else if (eventLoop.hasQueuedResolutions()) {
				// Resolutions are queued although nothing is pending after the initial eval.
				LOG.warn("SE-17.2 post-eval: hasPending=false but hasQueuedResolutions=true"
						+ " — pendingCount=" + eventLoop.pendingCount()
						+ ", thread=" + Thread.currentThread().getName());
				ScriptAsyncDiagnostics.awaitDebug(
						"SE-17.2 WARNING: hasQueuedResolutions=true but hasPending=false after eval"
						+ " — script=" + scriptName);
			}

			// Drain the Java-side event loop using direct-eval (context.eval())
			// because ScriptOperation cannot act as a ProxyExecutable in GraalVM
			while (eventLoop.hasPending()) {
				// Use a shorter grace period when the script is already draining after cancel().
				long waitMs = eventLoop.isGracefullyCancelling() ? gracefulFallbackMs : timeoutMs;
				// Waits for one operation; null means the wait ran out without any operation
				// becoming ready.
				ScriptOperation ready = eventLoop.awaitNextReady(waitMs);
				// A hard cancel wins over a ready operation, so no further continuation is evalled
				// after it.
				if (eventLoop.isCancelled()) {
					LOG.debug("SE-6 event loop hard cancel — reason=" + eventLoop.cancelReason()
							+ ", thread=" + Thread.currentThread().getName());
					throw new ScriptException("Script cancelled: " + eventLoop.cancelReason());
				}
				// After a graceful cancel the shorter fallback has expired, so teardown is forced
				// instead of reporting a timeout.
				if (ready == null) {
					if (eventLoop.isGracefullyCancelling()) {
						// Grace period exceeded — JS cleanup stalled, force teardown.
						LOG.warn("SE-7 graceful cancel fallback: JS cleanup stalled after "
								+ gracefulFallbackMs + " ms — forcing teardown."
								+ " reason=" + eventLoop.cancelReason()
								+ ", pending=" + eventLoop.pendingCount()
								+ ", thread=" + Thread.currentThread().getName());
						throw new ScriptException("Script cancelled: " + eventLoop.cancelReason());
					}
					LOG.error("SE-4 event loop timed out after " + timeoutMs + " ms"
							+ " — pending=" + eventLoop.pendingCount()
							+ ", thread=" + Thread.currentThread().getName());
					throw new ScriptException("Script timed out after " + timeoutMs
							+ " ms waiting for an async operation to complete.");
				}

				LOG.debug("SE-4 event loop applying resolution — pending=" + eventLoop.pendingCount()
						+ ", thread=" + Thread.currentThread().getName());
				logScripting("promise resolution applying — pending=" + eventLoop.pendingCount()
						+ ", cancelled=" + eventLoop.isCancelled()
						+ ", name=" + scriptName);
				ScriptAsyncDiagnostics.logPending("promise resolution applying", eventLoop);
				// Each continuation is a fresh eval in the same Context, so it runs on this thread
				// and sees the script's globals.
				String resolve = ScriptOperationGraalSupport.prepareDirectEval(ready, context.getBindings(languageId));
				ScriptAsyncDiagnostics.resolveDispatch("SE-19 direct-eval resolve", ready, resolve);
				context.eval(languageId, resolve);
				ScriptAsyncDiagnostics.resolveComplete("SE-19 direct-eval complete", ready);
				// Must follow the eval so the pending count only drops after the continuation has
				// run and had a chance to register new operations.
				eventLoop.onResolutionApplied();
				logScripting("promise resolution applied — pending=" + eventLoop.pendingCount()
						+ ", name=" + scriptName);
				ScriptAsyncDiagnostics.log("promise resolution applied — name=" + scriptName);
			}

			LOG.debug("SE-4 event loop exited — thread=" + Thread.currentThread().getName());
			logScripting("event-loop exited — name=" + scriptName);

			// Surface any caught script error.
			if (__scriptErrorHolder[0] != null) {
				logScripting("uncaught exception — name=" + scriptName
						+ ", error=" + __scriptErrorHolder[0]);
				throw new ScriptException(__scriptErrorHolder[0]);
			}

			logScripting("script end (success) — name=" + scriptName);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the wait cleared before converting to
			// ScriptException.
			Thread.currentThread().interrupt();
			throw new ScriptException("Script interrupted while awaiting async operation");
		} finally {
			// Fields are cleared first so concurrent cancel or debug calls stop targeting a run
			// that is ending; parameters are reset even on failure.
			activeEventLoop = null;
			activeDebugSession = null;
			workflowParameters = Collections.emptyMap();
			ScriptEventLoop.clear();
			// Closing the session releases any suspended thread before the Context it belongs to
			// is closed.
			if (debugSession != null) debugSession.close();
			StreamUtil.closeSilently(context);
		}
	}

	/**
	 * Checks whether the script text contains the word {@code debugger}.
	 * This is a plain substring check.
	 */
	private static boolean containsDebuggerKeyword(String script) {
		// Also matches the word inside strings, comments or longer identifiers, which only turns
		// on debug mode needlessly.
		return script != null && script.contains("debugger");
	}


}
