package com.garmedor.license.v3;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Once-a-day V3 status poll: one launch-time round plus a repeating service. Pure logic behind
 * a pluggable timer ({@link #daemonTimer()} = daemon pool). A failed round backs off 1 h after
 * the first failure, 6 h after later ones. Always daemon, so a round's retry can't pin the JVM.
 */
public final class V3StatusScheduler {

	private static final Logger LOG = LoggerFactory.getLogger(V3StatusScheduler.class);

	public interface Timer { void schedule(Runnable task, long delayMillis); }

	/** Delay of the first poll after launch. */
	public static final long FIRST_DELAY_MS = TimeUnit.SECONDS.toMillis(10);
	/** The "once a day" cadence. */
	public static final long INTERVAL_MS = TimeUnit.HOURS.toMillis(24);
	public static final long FIRST_RETRY_MS = TimeUnit.HOURS.toMillis(1);
	public static final long LATER_RETRY_MS = TimeUnit.HOURS.toMillis(6);

	public static Timer daemonTimer() {
		// One thread is enough because each round schedules its successor only after it finishes,
		// so rounds never overlap.
		ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, task -> {
			Thread t = new Thread(task, "garmedor-v3-status");
			// A daemon thread lets the JVM exit even while a 24 h or 6 h wait is pending.
			t.setDaemon(true);
			return t;
		});
		pool.setRemoveOnCancelPolicy(true);
		return (task, delayMillis) -> pool.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}

	private final Timer timer;
	private final java.util.function.Supplier<V3StatusMonitor.Report> check;
	private final java.util.function.Consumer<V3StatusMonitor.Report> listener;
	private int failures;
	private boolean started;

	/**
	 * @param check    one status round
	 * @param listener sees every report the check returns (success or failure) — the UI refresh hook
	 */
	public V3StatusScheduler(Timer timer, java.util.function.Supplier<V3StatusMonitor.Report> check,
			java.util.function.Consumer<V3StatusMonitor.Report> listener) {
		this.timer = timer;
		this.check = check;
		this.listener = listener;
	}

	/** Start the cycle (idempotent): a launch round, then every {@link #INTERVAL_MS}. */
	public synchronized void start() {
		// A second start() would begin a parallel chain of rounds and double the polling.
		if (started) {
			return;
		}
		started = true;
		timer.schedule(this::round, FIRST_DELAY_MS);
	}

	/**
	 * Rounds run one after another on the timer, each scheduling the next; failures is touched
	 * only here, without locking.
	 */
	private void round() {
		long next = INTERVAL_MS;
		try {
			V3StatusMonitor.Report report = check.get();
			if (report.failed) {
				// This counts consecutive failures only; any successful report resets it to 0, so
				// the next failure backs off 1 h again.
				failures++;
				next = nextDelay(failures, report.retryAfterMillis);
			} else {
				failures = 0;
			}
			// A throwing listener is logged on its own and does not count as a failed round; the
			// success cadence and failure count stay as the report decided.
			try {
				listener.accept(report);
			} catch (RuntimeException ex) {
				LOG.debug("[license] v3 status listener failed: " + ex.getClass().getName());
			}
		} catch (RuntimeException ex) {
			// A throwing check counts as a failed round; the follow-up poll stays scheduled.
			LOG.debug("[license] v3 status round failed: " + ex.getClass().getName());
			failures++;
			// A throwing check has no retry-after, so the 1 h / 6 h ladder alone decides the
			// delay.
			next = nextDelay(failures, 0);
		} finally {
			// Scheduling in finally keeps the cycle alive whatever the round threw, so one bad
			// round never ends the polling.
			timer.schedule(this::round, next);
		}
	}

	/**
	 * Delay until the next round after a failure: {@code failures} consecutive failures pick 1 h
	 * (first) vs 6 h (later) -- a failed poll never rides the 24 h success cadence -- and a
	 * reported retry-after stretches (only) beyond that. Package-visible for tests.
	 */
	static long nextDelay(int failures, long retryAfterMillis) {
		// With failures = 1 the delay is 1 h, and from 2 onward it is 6 h; a retry-after of 3 h
		// after the first failure yields max(1 h, 3 h) = 3 h.
		long delay = failures <= 1 ? FIRST_RETRY_MS : LATER_RETRY_MS;
		return Math.max(delay, retryAfterMillis);
	}
}
