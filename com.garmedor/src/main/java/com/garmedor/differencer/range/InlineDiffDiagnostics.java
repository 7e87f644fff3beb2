/*
 * Debug logging for the life cycle of inline (word-level) diffs. Each log method returns at once
 * unless the system property was true when the class loaded; otherwise it writes one info line
 * naming the event, the range and the current thread. Ranges are identified by identity hash plus
 * toString, and a batch is summed up by its count and first range.
 */
package com.garmedor.differencer.range;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/**
 * Debug logging for inline (word-level) diff lifecycle: enqueue, dedup, skip,
 * reset, and completion. Enable with {@code -Ddw.debugInlineDiffLifecycle=true}.
 */
public final class InlineDiffDiagnostics {

	/**
	 * Read once when the class initializes, so setting the property later has no effect.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("dw.debugInlineDiffLifecycle");
	private static final Logger LOG = LoggerFactory.getLogger(InlineDiffDiagnostics.class);

	private InlineDiffDiagnostics() {
	}

	public static boolean isEnabled() {
		return DEBUG;
	}

	public static void logEnqueue(String reason, DiffRange range, int queueSize) {
		// The guard comes first so that no string is built and hasChildren, which takes the
		// range's lock, is not called when logging is off.
		if (!DEBUG) {
			return;
		}
		LOG.info("[inline-diff] ENQUEUE reason=" + reason
			+ " range=" + rangeId(range)
			+ " checked=" + range.isInlineChecked()
			+ " hasChildren=" + range.hasChildren()
			+ " queueSize=" + queueSize
			+ " thread=" + Thread.currentThread().getName());
	}

	public static void logSkip(String reason, DiffRange range) {
		if (!DEBUG) {
			return;
		}
		LOG.info("[inline-diff] SKIP reason=" + reason
			+ " range=" + rangeId(range)
			+ " checked=" + range.isInlineChecked()
			+ " hasChildren=" + range.hasChildren()
			+ " thread=" + Thread.currentThread().getName());
	}

	public static void logBegin(DiffRange[] ranges) {
		if (!DEBUG) {
			return;
		}
		LOG.info("[inline-diff] BEGIN count=" + ranges.length
			+ " ranges=" + rangesSummary(ranges)
			+ " thread=" + Thread.currentThread().getName());
	}

	public static void logDone(DiffRange range, int childCount, boolean checked) {
		if (!DEBUG) {
			return;
		}
		LOG.info("[inline-diff] DONE range=" + rangeId(range)
			+ " childCount=" + childCount
			+ " checked=" + checked
			+ " thread=" + Thread.currentThread().getName());
	}

	public static void logReset(DiffRange range) {
		if (!DEBUG) {
			return;
		}
		// disposeChildren calls this before it detaches the children, so hadChildren shows the
		// state before the reset.
		LOG.info("[inline-diff] RESET range=" + rangeId(range)
			+ " hadChildren=" + range.hasChildren()
			+ " thread=" + Thread.currentThread().getName());
	}

	public static void logDedup(DiffRange range) {
		if (!DEBUG) {
			return;
		}
		LOG.info("[inline-diff] DEDUP range=" + rangeId(range) + " thread=" + Thread.currentThread().getName());
	}

	private static String rangeId(DiffRange range) {
		if (range == null) {
			return "null";
		}
		// The identity hash tells apart ranges whose toString output is the same.
		return System.identityHashCode(range) + "@" + range.toString();
	}

	private static String rangesSummary(DiffRange[] ranges) {
		if (ranges == null || ranges.length == 0) {
			return "[]";
		}
		if (ranges.length == 1) {
			return "[" + rangeId(ranges[0]) + "]";
		}
		// Large batches log only their count and the first range, keeping each line short.
		return "[" + ranges.length + " ranges, first=" + rangeId(ranges[0]) + "]";
	}
}
