package com.garmedor;

import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;

/**
 * Structured session logging for startup restore. Every line carries the
 * {@code [restore-audit]} prefix (phase lifecycle, skip-quarantined reasons,
 * failures, syncExec calls during restore).
 *
 * <p>Session/phase context is held in {@link ThreadLocal}s so callers do not
 * need to thread it through method signatures.</p>
 */
public final class RestoreAudit {

	// ---- Thresholds (ms) -----------------------------------------------------
	/**
	 * Elapsed time after which a running phase is reported as
	 * {@code phase-slow WARN}.
	 */
	public static final long WARN_THRESHOLD_MS = 2000L;

	/**
	 * Elapsed time after which a running phase is reported as
	 * {@code phase-slow ERROR} and its current UI-thread stack trace is dumped.
	 */
	public static final long ERROR_THRESHOLD_MS = 5000L;

	/**
	 * Any phase exceeding this budget (measured from begin to close)
	 * trips the {@code phase-exceeded-hard-budget} ERROR.
	 */
	public static final long HARD_QUARANTINE_MS = 8000L;

	static final Logger LOG = LoggerFactory.getLogger(RestoreAudit.class);

	private static final String PREFIX = "[restore-audit] ";

	// ---- Thread-local context ------------------------------------------------
	private static final ThreadLocal<SessionContext> SESSION = new ThreadLocal<>();
	/**
	 * A PhaseScope sets this on open and restores the previous value on close, so closing a
	 * nested phase on one thread brings back the outer phase.
	 */
	private static final ThreadLocal<String> PHASE = new ThreadLocal<>();

	private RestoreAudit() {
	}

	// -------------------------------------------------------------------------
	// Session context
	// -------------------------------------------------------------------------

	/**
	 * Associates the calling thread with a (restore-index, doc-id, name)
	 * tuple for the duration of a single document's restore attempt. The
	 * context is consulted by every subsequent {@code RestoreAudit} call on
	 * this thread until {@link #clearSessionContext()} is invoked.
	 */
	public static void setSessionContext(final int index,
		final int total, final UUID docId, final String name)
	{
		SESSION.set(new SessionContext(index, total, docId, name));
	}

	/** Drops any session context previously attached to the calling thread. */
	public static void clearSessionContext() {
		SESSION.remove();
		PHASE.remove();
	}

	// -------------------------------------------------------------------------
	// Phase scopes
	// -------------------------------------------------------------------------

	/**
	 * Opens a phase scope. Implements {@link AutoCloseable} so callers can
	 * bracket the phase body in a {@code try-with-resources} block:
	 *
	 * <pre>
	 * try (final RestoreAudit.PhaseScope phase = RestoreAudit.beginPhase("perfTest")) {
	 *     // long-running work
	 * }
	 * </pre>
	 *
	 * <p>A phase still running after {@link #ERROR_THRESHOLD_MS} milliseconds
	 * emits a {@code phase-slow ERROR} entry followed by a stack snapshot of
	 * the UI thread. If elapsed time reaches {@link #HARD_QUARANTINE_MS} an
	 * additional {@code phase-exceeded-hard-budget} ERROR is emitted on
	 * close.</p>
	 */
	public static PhaseScope beginPhase(final String phase) {
		return new PhaseScope(phase);
	}

	/**
	 * Emits a {@code skip-quarantined} line carrying a reason tag.
	 */
	public static void logSkipQuarantined(final UUID docId, final String reason)
	{
		if (LOG.isWarnEnabled()) {
			LOG.warn(PREFIX + "skip-quarantined docId=" + docId + " reason="
				+ reason + threadSuffix());
		}
	}

	/**
	 * Emits a failure line with thread + restore-index + context so
	 * postmortems can quickly locate which session carried the exception.
	 */
	public static void logFailure(final UUID docId, final String phase,
		final String reason, final Throwable t)
	{
		LOG.error(PREFIX + "failure docId=" + docId + " phase=" + phase
			+ " reason=" + reason + threadSuffix(), t);
	}

	/**
	 * If the startup-restore predicate is active, emits a warn-level entry
	 * with the supplied label.
	 */
	public static void logSyncExec(final String label) {
		// This skips logging unless a startup restore is active, checked before the log level.
		if (!StateBoss.isStartupRestoreActive()) {
			return;
		}
		if (LOG.isWarnEnabled()) {
			LOG.warn(PREFIX + "syncExec-during-restore label=" + label
				+ threadSuffix());
		}
	}

	// -------------------------------------------------------------------------
	// Internals
	// -------------------------------------------------------------------------

	static String threadSuffix() {
		final SessionContext ctx = SESSION.get();
		final String phase = PHASE.get();
		final StringBuilder sb = new StringBuilder(128);
		sb.append(" thread=").append(Thread.currentThread().getName());
		// The ui-thread flag is evaluated on every call and reports the calling thread.
		sb.append(" uiThread=").append(UiExecutor.instance().isUiThread());
		if (ctx != null) {
			sb.append(" restoreIndex=").append(ctx.index).append('/')
				.append(ctx.total);
			sb.append(" docId=").append(ctx.docId);
			// Name is omitted when null or empty; docId is printed even when null.
			if (ctx.name != null && !ctx.name.isEmpty()) {
				sb.append(" name=").append(ctx.name);
			}
		}
		if (phase != null) {
			sb.append(" phase=").append(phase);
		}
		return sb.toString();
	}

	/**
	 * Represents the active phase on the calling thread. On {@link #close()}
	 * it emits {@code phase-end}, elapsed time, and &mdash; if the wall-clock
	 * duration has reached {@link #HARD_QUARANTINE_MS} &mdash; an additional
	 * {@code phase-exceeded-hard-budget} ERROR.
	 */
	public static final class PhaseScope implements AutoCloseable {

		private final String phase;
		private final String previousPhase;
		final long startMs;
		private final Timer watchdog;
		private final java.util.concurrent.atomic.AtomicBoolean closed =
			new java.util.concurrent.atomic.AtomicBoolean(false);

		PhaseScope(final String phase) {
			this.phase = phase;
			// Wall-clock time is used, so a system clock change shifts the elapsed values, and may
			// make them negative.
			this.startMs = System.currentTimeMillis();
			this.previousPhase = PHASE.get();
			PHASE.set(phase);
			final String openerSuffix = threadSuffix();
			if (LOG.isInfoEnabled()) {
				LOG.info(PREFIX + "phase-begin " + phase + threadSuffix());
			}
			// Slow-phase watchdog. Uses a dedicated daemon Timer so the
			// warn/error signals are emitted even while the UI thread is blocked.
			this.watchdog = new Timer("restore-audit-" + phase, /* daemon */ true);
			// The first check runs at 2000 ms and repeats every 3000 ms, at 5000, 8000 and so on.
			// From 5000 ms onward, each tick logs at ERROR and dumps the UI stack.
			watchdog.schedule(new TimerTask() {
				@Override
				public void run() {
					final long elapsed = System.currentTimeMillis() - startMs;
					if (elapsed >= ERROR_THRESHOLD_MS) {
						LOG.error(PREFIX + "phase-slow ERROR elapsedMs=" + elapsed
							+ " thresholdMs=" + ERROR_THRESHOLD_MS + " phase="
							+ phase + openerSuffix + "\n" + uiThreadStack());
					} else if (elapsed >= WARN_THRESHOLD_MS) {
						LOG.warn(PREFIX + "phase-slow WARN elapsedMs=" + elapsed
							+ " thresholdMs=" + WARN_THRESHOLD_MS + " phase="
							+ phase + openerSuffix);
					}
				}
			}, WARN_THRESHOLD_MS, ERROR_THRESHOLD_MS - WARN_THRESHOLD_MS);
		}

		@Override
		public void close() {
			// The compareAndSet makes close idempotent, so a second call does not re-log or
			// re-clear the phase.
			if (!closed.compareAndSet(false, true)) {
				return;
			}
			watchdog.cancel();
			final long elapsed = System.currentTimeMillis() - startMs;
			// This restores the thread-local on the thread that calls close. Closing from another
			// thread leaves the opener's phase in place.
			if (previousPhase != null) {
				PHASE.set(previousPhase);
			} else {
				PHASE.remove();
			}
			if (LOG.isInfoEnabled()) {
				LOG.info(PREFIX + "phase-end " + phase + " elapsedMs=" + elapsed
					+ threadSuffix());
			}
			// Hard-budget check: report phases that ran past the hard
			// quarantine threshold.
			if (elapsed >= HARD_QUARANTINE_MS && LOG.isErrorEnabled()) {
				LOG.error(PREFIX + "phase-exceeded-hard-budget elapsedMs="
					+ elapsed + " budgetMs=" + HARD_QUARANTINE_MS + " phase="
					+ phase + threadSuffix());
			}
		}
	}

	// ---- Session context holder ---------------------------------------------
	private static final class SessionContext {
		final int index;
		final int total;
		final UUID docId;
		final String name;

		SessionContext(final int index, final int total, final UUID docId,
			final String name)
		{
			this.index = index;
			this.total = total;
			this.docId = docId;
			this.name = name;
		}
	}

	/**
	 * Returns the live stack trace of the SWT UI thread (the Display's owner
	 * thread), or {@code "(no display)"} if there is none. Safe to call from
	 * any thread; returns a best-effort snapshot.
	 */
	static String uiThreadStack() {
		// Display.getDefault can create a display when none exists, so the no-display fallback
		// mainly covers a disposed one.
		final Display display = Display.getDefault();
		if (display == null || display.isDisposed()) {
			return "(no display)";
		}
		final Thread uiThread = display.getThread();
		final StringBuilder stack = new StringBuilder(512);
		stack.append("UI thread stack for ").append(uiThread.getName())
			.append(":\n");
		for (final StackTraceElement frame : uiThread.getStackTrace()) {
			stack.append("  at ").append(frame).append('\n');
		}
		return stack.toString();
	}
}
