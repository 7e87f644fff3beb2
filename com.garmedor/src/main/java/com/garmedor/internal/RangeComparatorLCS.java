package com.garmedor.internal;

import com.garmedor.differencer.range.IRangeComparator;
import com.garmedor.differencer.range.RangeDiff;
import com.garmedor.script.Delta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Longest common subsequence of the ranges of two comparators, found with the greedy forward
 * search of Myers after the common prefix and suffix are cut off. The search gives up after
 * {@link #MAX_EDITS} edits and then counts the rest of the middle as changed, so the result is
 * fast but not always minimal.
 */
public final class RangeComparatorLCS {

	/** The most edits searched for before the rest of the middle is taken as changed. */
	private static final int MAX_EDITS = 2000;

	/**
	 * Slides each run of changed ranges of <code>a</code> over equal neighbours: first up as far as
	 * possible, so runs that can touch are joined, then down as far as possible, so a run ends as
	 * late as it can. The unchanged ranges keep their content and order, so they still match those
	 * of <code>b</code>.
	 */
	public static void joinChanges(IRangeComparator a, boolean[] aChanged, IRangeComparator b, boolean[] bChanged) {
		int length = aChanged.length;
		int i = 0;
		while (i < length) {
			if (!aChanged[i]) {
				i++;
				continue;
			}
			int start = i;
			int end = i;
			while (end < length && aChanged[end]) {
				end++;
			}
			// up: the range before the run equals the run's last range
			while (start > 0 && !aChanged[start - 1] && a.rangesEqual(start - 1, a, end - 1)) {
				start--;
				aChanged[start] = true;
				aChanged[end - 1] = false;
				end--;
				while (start > 0 && aChanged[start - 1]) {
					start--;
				}
			}
			// down: the range after the run equals the run's first range
			while (end < length && !aChanged[end] && a.rangesEqual(start, a, end)) {
				aChanged[start] = false;
				aChanged[end] = true;
				start++;
				end++;
				while (end < length && aChanged[end]) {
					end++;
				}
			}
			i = end;
		}
	}

	private final IRangeComparator left;
	private final IRangeComparator right;
	private final boolean[] leftChanged;
	private final boolean[] rightChanged;

	public RangeComparatorLCS(IRangeComparator left, IRangeComparator right, boolean threeWay) {
		this.left = left;
		this.right = right;
		this.leftChanged = new boolean[left.getRangeCount()];
		this.rightChanged = new boolean[right.getRangeCount()];
	}

	/**
	 * Marks the ranges of both sides that are not in the common subsequence.
	 *
	 * @param monitor may be <code>null</code>; the search stops when it is canceled
	 */
	public void longestCommonSubsequence(IProgressMonitor monitor) {
		int aLow = 0;
		int bLow = 0;
		int aHigh = leftChanged.length;
		int bHigh = rightChanged.length;
		while (aLow < aHigh && bLow < bHigh && left.rangesEqual(aLow, right, bLow)) {
			aLow++;
			bLow++;
		}
		while (aLow < aHigh && bLow < bHigh && left.rangesEqual(aHigh - 1, right, bHigh - 1)) {
			aHigh--;
			bHigh--;
		}
		int n = aHigh - aLow;
		int m = bHigh - bLow;
		if (n == 0 || m == 0) {
			markChanged(aLow, aHigh, bLow, bHigh);
			return;
		}
		int offset = n + m;
		int[] v = new int[2 * offset + 3];
		List<int[]> trace = new ArrayList<int[]>();
		int maxD = Math.min(n + m, MAX_EDITS);
		for (int d = 0; d <= maxD; d++) {
			if (monitor != null && monitor.isCanceled()) {
				return;
			}
			// diagonals -d..d, saved before this step so the path can be walked back
			int[] saved = new int[2 * d + 1];
			for (int k = -d; k <= d; k++) {
				saved[k + d] = v[k + offset + 1];
			}
			trace.add(saved);
			for (int k = -d; k <= d; k += 2) {
				int x;
				if (k == -d || (k != d && v[k - 1 + offset + 1] < v[k + 1 + offset + 1])) {
					x = v[k + 1 + offset + 1];
				} else {
					x = v[k - 1 + offset + 1] + 1;
				}
				int y = x - k;
				while (x < n && y < m && left.rangesEqual(aLow + x, right, bLow + y)) {
					x++;
					y++;
				}
				v[k + offset + 1] = x;
				if (x >= n && y >= m) {
					backtrack(trace, d, k, n, m, aLow, bLow);
					return;
				}
			}
		}
		// too many edits: the whole middle counts as changed
		markChanged(aLow, aHigh, bLow, bHigh);
	}

	/** Walks the path that reached (n, m) on diagonal k after d edits back, marking the edits. */
	private void backtrack(List<int[]> trace, int d, int k, int n, int m, int aLow, int bLow) {
		int x = n;
		int y = m;
		for (int step = d; step > 0; step--) {
			// v as it was before this step, diagonals -step..step
			int[] prev = trace.get(step);
			int span = step;
			boolean down = k == -step || (k != step && prev[k - 1 + span] < prev[k + 1 + span]);
			int prevK = down ? k + 1 : k - 1;
			int prevX = prev[prevK + span];
			int prevY = prevX - prevK;
			// the snake back to the edit
			int startX = down ? prevX : prevX + 1;
			int startY = startX - k;
			while (x > startX && y > startY) {
				x--;
				y--;
			}
			if (down) {
				rightChanged[bLow + prevY] = true;
			} else {
				leftChanged[aLow + prevX] = true;
			}
			x = prevX;
			y = prevY;
			k = prevK;
		}
	}

	private void markChanged(int aLow, int aHigh, int bLow, int bHigh) {
		for (int i = aLow; i < aHigh; i++) {
			leftChanged[i] = true;
		}
		for (int i = bLow; i < bHigh; i++) {
			rightChanged[i] = true;
		}
	}

	/**
	 * Returns the runs of changed ranges as CHANGED differences; left is in the 0 slot, right in
	 * the 1 slot.
	 *
	 * @param monitor may be <code>null</code>
	 */
	public RangeDiff[] getDiffs(IProgressMonitor monitor) {
		joinChanges(left, leftChanged, right, rightChanged);
		joinChanges(right, rightChanged, left, leftChanged);
		List<RangeDiff> diffs = new ArrayList<RangeDiff>();
		int a = 0;
		int b = 0;
		int aLength = leftChanged.length;
		int bLength = rightChanged.length;
		while (a < aLength || b < bLength) {
			if ((a < aLength && leftChanged[a]) || (b < bLength && rightChanged[b]) || a >= aLength || b >= bLength) {
				int aEnd = a;
				int bEnd = b;
				while (aEnd < aLength && (bEnd >= bLength || leftChanged[aEnd])) {
					aEnd++;
				}
				while (bEnd < bLength && (aEnd >= aLength || rightChanged[bEnd])) {
					bEnd++;
				}
				if (aEnd > a || bEnd > b) {
					diffs.add(new RangeDiff(Delta.Kind.CHANGED, b, bEnd - b, a, aEnd - a));
				}
				a = aEnd;
				b = bEnd;
			} else {
				a++;
				b++;
			}
		}
		return diffs.toArray(new RangeDiff[diffs.size()]);
	}
}
