package com.garmedor.internal.script;

import com.garmedor.script.IScriptDebugListener;
import com.garmedor.script.ScriptDebugFrame;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.oracle.truffle.api.debug.Breakpoint;
import com.oracle.truffle.api.debug.DebugScope;
import com.oracle.truffle.api.debug.DebugStackFrame;
import com.oracle.truffle.api.debug.DebugValue;
import com.oracle.truffle.api.debug.Debugger;
import com.oracle.truffle.api.debug.DebuggerSession;
import com.oracle.truffle.api.debug.SuspendedCallback;
import com.oracle.truffle.api.debug.SuspendedEvent;
import com.oracle.truffle.api.debug.SuspensionFilter;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Instrument;

/**
 * Manages a GraalVM Truffle debug session for a single script run.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>Created by {@code com.garmedor.ScriptRunnerGraalVM} before the script is evaluated
 *       when breakpoints or {@code debugger;} statements are detected.</li>
 *   <li>{@link #start(Engine)} is called after the {@code Context} is built.</li>
 *   <li>Breakpoints from {@link ScriptBreakpointModel} (1-based user lines) are converted
 *       to Truffle 1-based lines by adding {@link #ASYNC_IIFE_LINE_OFFSET}.</li>
 *   <li>When a breakpoint or {@code debugger;} statement fires, {@link IScriptDebugListener#onSuspended}
 *       is notified and the script thread blocks via a {@link CountDownLatch} until
 *       {@link #continueExecution()}, {@link #stepOver()}, or {@link #forceResume(String)} is called.</li>
 *   <li>{@link #close()} releases any suspended thread and closes the Truffle session.</li>
 * </ol>
 *
 * <h3>Line offset</h3>
 * <p>The script is wrapped in an async IIFE: {@code (async function _dwScript() { \n...body...\n })()}.
 * This adds one line before the user's code, so user line {@code N} is Truffle line {@code N + 1}.
 *
 * <h3>Timeout</h3>
 * <p>If no resume call arrives within {@code dw.debug.suspensionTimeoutMs} (default 10 minutes)
 * the session force-continues to prevent an indefinite hang.
 */
public final class ScriptDebugSession implements AutoCloseable {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptDebugSession.class);

	/** Lines added before user code by the async-IIFE wrapper in {@code ScriptRunnerGraalVM}. */
	static final int ASYNC_IIFE_LINE_OFFSET = 1;

	/** Maximum time to wait for the user to resume before force-continuing (ms). */
	private static final long SUSPENSION_TIMEOUT_MS =
			Long.getLong("dw.debug.suspensionTimeoutMs", 10 * 60 * 1000L);

	private final String scriptName;
	private final ScriptBreakpointModel breakpointModel;
	private final List<IScriptDebugListener> listeners;

	private volatile DebuggerSession debuggerSession;
	private volatile CountDownLatch suspensionLatch;
	private volatile boolean stepOnResume = false;
	private volatile boolean forceResumed = false;
	/** Set by a stop ({@link #forceResume(String)}): the suspended script ends instead of going on. */
	private volatile boolean killOnResume = false;
	private volatile boolean closed = false;

	public ScriptDebugSession(String scriptName, ScriptBreakpointModel breakpointModel,
			List<IScriptDebugListener> listeners) {
		this.scriptName = scriptName != null ? scriptName : "<script>";
		this.breakpointModel = breakpointModel;
		// Copies the listener list, so listeners added to the runner after this point do not reach
		// this session.
		this.listeners = new CopyOnWriteArrayList<>(listeners);
	}

	/**
	 * Starts the Truffle debugger session for the given context engine.
	 * Installs user breakpoints at their mapped Truffle lines.
	 *
	 * @param engine the polyglot engine of the active context
	 */
	public void start(Engine engine) {
		// If the engine lacks the "debugger" instrument, the map lookup returns null and debug mode
		// stays inactive.
		Instrument instrument = engine.getInstruments().get("debugger");
		Debugger debugger = instrument != null ? instrument.lookup(Debugger.class) : null;
		if (debugger == null) {
			LOG.warn("SE-8: Truffle debugger instrument not available — debug mode inactive");
			return;
		}

		debuggerSession = debugger.startSession(new SuspensionCallback());
		// The default filter: steps stop in the script's own code.
		debuggerSession.setSteppingFilter(SuspensionFilter.newBuilder().build());

		installBreakpoints();
		LOG.debug("SE-8 debug session started — script=" + scriptName
				+ ", breakpoints=" + breakpointModel.getBreakpoints(scriptName).size());
	}

	/**
	 * Installs one {@link com.oracle.truffle.api.debug.Breakpoint Truffle Breakpoint}
	 * per user-visible breakpoint, converting 1-based user lines to Truffle lines.
	 */
	private void installBreakpoints() {
		// Stays a no-op when start found no Debugger, keeping the session inert.
		if (debuggerSession == null) return;
		Set<Integer> userLines = breakpointModel.getBreakpoints(scriptName);
		URI sourceUri = toSourceUri(scriptName);
		for (int userLine : userLines) {
			// User line 1 becomes Truffle line 2 because of the IIFE header line.
			int truffleLine = userLine + ASYNC_IIFE_LINE_OFFSET;
			Breakpoint bp = Breakpoint.newBuilder(sourceUri)
					.lineIs(truffleLine)
					.build();
			debuggerSession.install(bp);
			LOG.debug("SE-8 breakpoint installed — userLine=" + userLine
					+ ", truffleLine=" + truffleLine + ", script=" + scriptName);
		}
	}

	/**
	 * Closes the debug session. Any suspended script thread is force-released first.
	 */
	@Override
	public void close() {
		// Idempotent; the runner may reach close after a forced resume already released the latch.
		if (closed) return;
		closed = true;
		CountDownLatch latch = suspensionLatch;
		if (latch != null && latch.getCount() > 0) {
			// Set before counting down so the released thread continues instead of stepping.
			forceResumed = true;
			latch.countDown();
		}
		DebuggerSession session = debuggerSession;
		if (session != null) {
			debuggerSession = null;
			try { session.close(); } catch (Exception e) {
				LOG.debug("SE-8 debugger session close error: " + e.getMessage());
			}
		}
		LOG.debug("SE-8 debug session closed — script=" + scriptName);
	}

	/** Returns true if the Truffle debugger instrument was found and the session started. */
	public boolean isActive() {
		// False after close and when start returned early for a missing debugger.
		return debuggerSession != null && !closed;
	}

	/** Adds a listener for this session. */
	public void addListener(IScriptDebugListener listener) {
		if (listener != null) listeners.add(listener);
	}

	/** Removes a listener. */
	public void removeListener(IScriptDebugListener listener) {
		listeners.remove(listener);
	}

	/** Resumes execution after a breakpoint / debugger-statement suspension. */
	public void continueExecution() {
		stepOnResume = false;
		releaseSuspension();
	}

	/** Steps over the current statement. */
	public void stepOver() {
		stepOnResume = true;
		releaseSuspension();
	}

	/**
	 * Force-resumes the suspended script unconditionally (used by {@code ScriptRunnerGraalVM#cancelRunning}).
	 */
	public void forceResume(String reason) {
		// Clears step mode so a pending step request cannot make the thread suspend again.
		LOG.debug("SE-8 force-resuming suspended script — reason=" + reason + ", script=" + scriptName);
		stepOnResume = false;
		forceResumed = true;
		killOnResume = true;
		releaseSuspension();
	}

	/** Returns true if the session is currently suspended. */
	public boolean isSuspended() {
		CountDownLatch latch = suspensionLatch;
		return latch != null && latch.getCount() > 0;
	}

	private void releaseSuspension() {
		CountDownLatch latch = suspensionLatch;
		// Counting down an already released latch does nothing, so extra resume calls are
		// harmless.
		if (latch != null) latch.countDown();
	}

	// ---------------------------------------------------------------------------
	// Inner callback — runs on the thread executing the script
	// ---------------------------------------------------------------------------

	private final class SuspensionCallback implements SuspendedCallback {

		@Override
		public void onSuspend(SuspendedEvent event) {
			// Suspensions arriving after close are passed through so teardown cannot block.
			if (closed) {
				event.prepareContinue();
				return;
			}

			int truffleLine = event.getSourceSection() != null
					? event.getSourceSection().getStartLine()
					: -1;
			// Zero or negative lines, including -1 for an unknown section, are passed through
			// unshifted.
			int userLine = truffleLine > 0 ? truffleLine - ASYNC_IIFE_LINE_OFFSET : truffleLine;

			// Detect whether this is a debugger statement or a user breakpoint.
			boolean fromDebuggerStatement = event.getBreakpoints().isEmpty();

			// Capture variables from the current stack frame.
			Map<String, String> variables = captureVariables(event);

			ScriptDebugFrame frame = new ScriptDebugFrame(userLine, scriptName, variables);
			LOG.debug("SE-12 script suspended — cause=" + (fromDebuggerStatement ? "debugger-statement" : "breakpoint")
					+ ", userLine=" + userLine + ", truffleLine=" + truffleLine
					+ ", vars=" + variables.size() + ", script=" + scriptName);

			// Block the script thread until the user resumes.
			CountDownLatch latch = new CountDownLatch(1);
			// Published before listeners run so a resume issued from a listener finds the latch.
			suspensionLatch = latch;
			notifySuspended(frame);

			try {
				// Blocks the script thread itself; with the default of 600000 ms a forgotten
				// suspension ends after ten minutes.
				boolean released = latch.await(SUSPENSION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				if (!released) {
					LOG.warn("SE-8 suspension timeout after " + SUSPENSION_TIMEOUT_MS
							+ " ms — force-continuing script=" + scriptName);
					forceResumed = true;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				forceResumed = true;
			} finally {
				// Cleared on every exit path so isSuspended turns false once the thread moves on.
				suspensionLatch = null;
			}

			// Apply the chosen step mode.
			if (killOnResume) {
				event.prepareKill();
			} else if (stepOnResume && !forceResumed) {
				event.prepareStepOver(1);
				LOG.debug("SE-8 step over — script=" + scriptName);
			} else {
				event.prepareContinue();
				LOG.debug("SE-8 continue — script=" + scriptName
						+ ", forced=" + forceResumed);
			}

			forceResumed = false;
			notifyResumed();
		}
	}

	// ---------------------------------------------------------------------------
	// Variable capture
	// ---------------------------------------------------------------------------

	/**
	 * Captures variables visible in the top stack frame.
	 * Truncates values to 120 characters to limit overhead.
	 */
	private static Map<String, String> captureVariables(SuspendedEvent event) {
		// Insertion order runs from the innermost scope outward; putIfAbsent keeps the innermost
		// value when an outer scope declares the same name.
		Map<String, String> vars = new LinkedHashMap<>();
		try {
			DebugStackFrame topFrame = event.getTopStackFrame();
			DebugScope scope = topFrame.getScope();
			while (scope != null) {
				for (DebugValue value : scope.getDeclaredValues()) {
					String name = value.getName();
					String preview = toPreview(value);
					vars.putIfAbsent(name, preview);
				}
				scope = scope.getParent();
			}
		} catch (Exception e) {
			LOG.debug("SE-8 variable capture error: " + e.getMessage());
		}
		return vars;
	}

	private static String toPreview(DebugValue value) {
		try {
			if (!value.isReadable()) return "<unreadable>";
			String display = value.toDisplayString();
			// A 200-character value becomes its first 117 characters plus "...", exactly 120.
			if (display != null && display.length() > 120) {
				return display.substring(0, 117) + "...";
			}
			return display != null ? display : "null";
		} catch (Exception e) {
			return "<error>";
		}
	}

	// ---------------------------------------------------------------------------
	// Listener dispatch — posted to the SWT UI thread when a display is available
	// ---------------------------------------------------------------------------

	private void notifySuspended(ScriptDebugFrame frame) {
		for (IScriptDebugListener listener : listeners) {
			dispatchToUiThread(() -> {
				try { listener.onSuspended(frame); } catch (Exception e) {
					LOG.debug("SE-8 listener onSuspended error: " + e.getMessage());
				}
			});
		}
	}

	private void notifyResumed() {
		for (IScriptDebugListener listener : listeners) {
			dispatchToUiThread(() -> {
				try { listener.onResumed(); } catch (Exception e) {
					LOG.debug("SE-8 listener onResumed error: " + e.getMessage());
				}
			});
		}
	}

	/**
	 * Listeners run asynchronously on the SWT thread when a display exists, so onSuspended may run
	 * after the script thread already blocks; otherwise they run inline on the script thread.
	 */
	private static void dispatchToUiThread(Runnable r) {
		try {
			Display d = Display.getDefault();
			if (d != null && !d.isDisposed()) {
				d.asyncExec(r);
				return;
			}
		} catch (Exception ignored) {}
		r.run();
	}

	// ---------------------------------------------------------------------------
	// Static helper — consistent Source URI for a script name
	// ---------------------------------------------------------------------------

	/**
	 * Returns the synthetic source URI used for breakpoint registration.
	 * The URI is used by {@code ScriptRunnerGraalVM} when building the
	 * {@link org.graalvm.polyglot.Source} so breakpoints can be matched.
	 *
	 * @param scriptName script name (without extension)
	 * @return {@code dw-script:///scriptName} URI
	 */
	public static URI toSourceUri(String scriptName) {
		// Sanitize for use as a URI component
		String safe = scriptName.replaceAll("[^A-Za-z0-9._-]", "_");
		return URI.create("dw-script:///" + safe);
	}
}
