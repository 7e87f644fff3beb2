package com.garmedor.internal;

import com.garmedor.differencer.range.IRangeComparator;
import com.garmedor.differencer.range.RangeDiff;
import com.garmedor.differencer.range.RangeDifferencer;
import com.garmedor.script.Delta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds the differences between two range comparators with the Myers
 * algorithm, using an explicit stack of sequences instead of recursion.
 */
public final class EugeneMyersDifferencer {

	/**
	 * Holds the bounds [offset, limit) in a and b that are still to be compared. The optimal flag
	 * says whether this part gets the exact search.
	 */
	private static class Sequence {
		public int aOffset, aLimit;
		public int bOffset, bLimit;
		public boolean optimal;
		
		public Sequence(int aLow, int aHigh, int bLow, int bHigh, boolean optimal) {
			this.aOffset= aLow;
			this.aLimit= aHigh;
			this.bOffset= bLow;
			this.bLimit= bHigh;
			this.optimal= optimal;
		}
	}

	/**
	 * A run of length equal ranges starting at a index x and b index y. The flags give the optimal
	 * setting for the parts before and after it.
	 */
	private static class Snake {
		
		public int x, y;
		public int length;
		public boolean optimalHead, optimalTail;
	}

	private static final RangeDiff[] EMPTY_RESULT= RangeDifferencer.EMPTY_RESULT;

	private final IRangeComparator a, b;
	private boolean[] aChanged, bChanged;
	private int aLength, bLength;  // Number of ranges in a or b
	private final boolean optimal;
	private int expensive;
	private int[] fd, bd; // Forward and backward diagonal vectors

	private final IProgressMonitor pm;

	private int vOffset;

	private static final boolean SPEED_LARGE_FILES = true;

	private static final int SNAKE_LIMIT = 20;
	
	/**
	 * Returns the differences between <code>a</code> and <code>b</code> as
	 * CHANGED ranges, or an empty result if the monitor was canceled.
	 */
	public static RangeDiff[] findDiffs(IProgressMonitor pm, IRangeComparator a, IRangeComparator b, boolean optimal) {
		// The monitor may be null.
		return new EugeneMyersDifferencer(pm, a, b, optimal).findDiffs();
	}

	private EugeneMyersDifferencer(IProgressMonitor pm, IRangeComparator a, IRangeComparator b, boolean optimal) {
		this.pm= pm;
		this.a= a;
		this.b= b;
		this.optimal= optimal;
	}
		
	/**
	 * Turns the changed flags into CHANGED ranges. Pairs of unchanged ranges between them are
	 * skipped.
	 */
	private RangeDiff[] createRangeDiffs() {
		RangeDiff[] changes= new RangeDiff[16];
		int changeCount= 0;

		int aStartIndex= 0;
		int bStartIndex= 0;
		
		while(aStartIndex < aLength || bStartIndex < bLength) {
			// A change run starts at a changed range on either side, or once one side is
			// exhausted.
			if (aStartIndex >= aLength || aChanged[aStartIndex] || bStartIndex >= bLength || bChanged[bStartIndex]) {
				int aEndIndex= aStartIndex;
				int bEndIndex= bStartIndex;
				// These loop conditions still read the field lengths; the same-named locals
				// declared below hold the run sizes.
				while (aEndIndex < aLength && (bEndIndex >= bLength || aChanged[aEndIndex])) // get the maximal change: changing a lines and adding b lines
					aEndIndex++;
				while (bEndIndex < bLength && (aEndIndex >= aLength || bChanged[bEndIndex])) // get the maximal change: adding b lines and changing a lines
					bEndIndex++;
				int aLength= aEndIndex - aStartIndex;
				int bLength= bEndIndex - bStartIndex;
				if (aStartIndex < aEndIndex || bStartIndex < bEndIndex) { // either changing a lines or adding b lines
					// The b start and length are passed before the a ones.
					RangeDiff change= new RangeDiff(Delta.Kind.CHANGED, bStartIndex, bLength, aStartIndex, aLength);
					// Capacity starts at 16 and doubles whenever it is full.
					if (changes.length == changeCount) {
						RangeDiff[] newChanges= new RangeDiff[changes.length * 2];
						System.arraycopy(changes, 0, newChanges, 0, changes.length);
						changes= newChanges;
					}
					changes[changeCount++]= change;
				}
				aStartIndex += aLength;
				bStartIndex += bLength;
			} else { // identical lines
				aStartIndex++;
				bStartIndex++;
			}
		}

		// Trimmed to the exact count. With no changes, the result is an empty array.
		RangeDiff[] result= new RangeDiff[changeCount];
		System.arraycopy(changes, 0, result, 0, changeCount);
		return result;
	}

	private RangeDiff[] findDiffs() {

		aLength= a.getRangeCount();
		bLength= b.getRangeCount();

		aChanged= new boolean[aLength];
		bChanged= new boolean[bLength];

		// Sized so that the vOffset-shifted indices d - 1 and d + 1 stay in range for every
		// diagonal from -bLength to aLength. The largest index used is aLength + bLength + 2.
		int max= aLength + bLength + 3;

		fd= new int[max];
		bd= new int[max];

		// The furthest distance we're prepared to go to find a match
		expensive= 1;
		// Doubles once per two-bit shift, giving roughly the square root of max. For example, max
		// = 1,000,003 takes 10 shifts and gives 1024, while small inputs get the floor of 256.
		for (int i= max; i != 0; i >>= 2) {
			expensive <<= 1;
		}
		expensive= Math.max(256, expensive);

		// Shift diagonal indices so that negative diagonals map to valid array indices.
		vOffset= bLength + 1;

		// May stop early on cancellation with the flags only partly set; the check below then
		// discards them.
		findLongestCommonSubsequence(0, aLength, 0, bLength, optimal);

		if (this.pm != null && this.pm.isCanceled())
			return EMPTY_RESULT;

		// Called once per direction, with the roles of a and b swapped.
		RangeComparatorLCS.joinChanges(a, aChanged, b, bChanged);
		RangeComparatorLCS.joinChanges(b, bChanged, a, aChanged);

		return createRangeDiffs();
	}

	// Divide-and-conquer on an explicit stack of sequences instead of recursion
	private void findLongestCommonSubsequence(int aOffset, int aLimit, int bOffset, int bLimit, final boolean optimal) {

		List<Sequence> sequences= new ArrayList<Sequence>();

		// Parts are popped last-in first-out.
		sequences.add(new Sequence(aOffset, aLimit, bOffset, bLimit, optimal));
		Snake snake= new Snake();
		
		int sequenceCount;
		while ((sequenceCount= sequences.size()) != 0) { // pop sequence
			Sequence sequence= sequences.remove(sequenceCount - 1); // last element of the array

			aOffset= sequence.aOffset;
			aLimit= sequence.aLimit;
			bOffset= sequence.bOffset;
			bLimit= sequence.bLimit;

			// cut off common prefix
			while (aOffset < aLimit && bOffset < bLimit && rangesEqual(aOffset, bOffset)) {
				aOffset++;
				bOffset++;
			}

			// cut off common suffix
			while (aOffset < aLimit && bOffset < bLimit && rangesEqual(aLimit - 1, bLimit - 1)) {
				aLimit--;
				bLimit--;
			}

			// After trimming, an empty side means the rest of the other side is all inserted or
			// all deleted.
			if (aOffset == aLimit) { // b[/../] was inserted
				for (int i= bOffset; i < bLimit; i++) {
					bChanged[i]= true;
				}
			} else if (bOffset == bLimit) { // a[/../] was deleted
				for (int i= aOffset; i < aLimit; i++) {
					aChanged[i]= true;
				}
			} else {
				// A false return means cancellation, and the part is then dropped.
				if (findShortestMiddleSnake(aOffset, aLimit, bOffset, bLimit, sequence.optimal, snake)) {
					
					// Part after the snake
					sequence.aOffset= snake.x + snake.length;
					sequence.aLimit= aLimit;
					sequence.bOffset= snake.y + snake.length;
					sequence.bLimit= bLimit;
					sequence.optimal= snake.optimalTail;
					sequences.add(sequence);

					// Part before the snake
					sequences.add(new Sequence(aOffset, snake.x, bOffset, snake.y, snake.optimalHead));					
				}
			}
		}
	}
	
	/**
	 * Despite their names, aLength and bLength here are exclusive end indices, not counts, and
	 * they hide the fields.
	 */
	private boolean findShortestMiddleSnake(final int aStart, final int aLength, final int bStart, final int bLength, final boolean optimal, Snake snake) {

		// Diagonals are numbered d = x - y; dmin and dmax bound the diagonals inside this box.
		final int dmin= aStart - bLength;
		final int dmax= aLength - bStart;

		final int fmid= aStart - bStart;
		final int bmid= aLength - bLength;

		// With an odd delta the paths overlap during the forward pass,
		// otherwise during the backward pass
		final boolean odd= (fmid - bmid & 1) != 0;

		int fmin= fmid;
		int fmax= fmid;

		int bmin= bmid;
		int bmax= bmid;

		fd[fmid + vOffset]= aStart; // forward path starts at the top left corner
		bd[bmid + vOffset]= aLength; // backward path starts at the bottom right corner

		for (int c= 1;; c++) {

			if (pm != null) {
				if (pm.isCanceled())
					return false;
				pm.worked(1);
			}

			// Extend the forward path.
			boolean bigSnake= false;

			// Walk forward along all possible diagonals
			if (fmin > dmin)
				fd[--fmin - 1 + vOffset]= -1; // Cycle first element
			else
				++fmin; // Remove first element
			if (fmax < dmax)
				fd[++fmax + 1 + vOffset]= -1; // Cycle last element
			else
				--fmax; // Remove last element

			for (int d= fmax; d >= fmin; d -= 2) {
				final int tlo= fd[d - 1 + vOffset];
				final int thi= fd[d + 1 + vOffset];
				// Takes the further-reaching neighbour. Coming from d + 1 keeps x (a step in b),
				// and coming from d - 1 adds one (a step in a).
				int x= (tlo < thi) ? thi : tlo + 1;
				// corresponding y is x-d
				final int oldx= x;

				// Find the end of the furthest reaching forward D-path in diagonal k.
				int y= x - d;
				int snakeLength= 0;

				while (x < aLength && y < bLength && rangesEqual(x, y)) {
					x++;
					y++;
					snakeLength++;
				}
				
				// A snake longer than SNAKE_LIMIT (20) ranges permits the heuristic cut below.
				if (x - oldx > SNAKE_LIMIT) {
					bigSnake= true;
				}
				
				fd[d + vOffset]= x;
				
				// IF we overlapped the backwards snake
				if (odd && bmin <= d && d <= bmax && bd[d + vOffset] <= x) {
					x= oldx;
					
					snake.x= x;
					snake.y= x - d;
					snake.length= snakeLength;
					snake.optimalTail= true;
					snake.optimalHead= true;

					return true;
				}
			}
			
			if (pm != null && pm.isCanceled())
				return false;
			
			// Extend the backward path.

			// Walk backward along all possible diagonals
			if (bmin > dmin)
				bd[--bmin - 1 + vOffset]= Integer.MAX_VALUE; // Cycle first element
			else
				++bmin; // Remove first element

			if (bmax < dmax)
				bd[++bmax + 1 + vOffset]= Integer.MAX_VALUE; // Cycle last element
			else
				--bmax; // Remove last element

			for (int d= bmax; d >= bmin; d -= 2) {
				final int tlo= bd[d - 1 + vOffset];
				final int thi= bd[d + 1 + vOffset];
				int x= (tlo < thi) ? tlo : thi - 1;
				// corresponding y is x -d
				final int oldx= x;

				// Find the end of the furthest reaching backward D-path in diagonal k.
				int y= x - d;
				int snakeLength= 0;

				while (x > aStart && y > bStart && rangesEqual(x - 1, y - 1)) {
					x--;
					y--;
					snakeLength++;
				}

				if (oldx - x > SNAKE_LIMIT) {
					bigSnake= true;
				}
				
				bd[d + vOffset]= x;

				if (!odd && fmin <= d && d <= fmax && x <= fd[d + vOffset]) {
					snake.x= x;
					snake.y= x - d;
					snake.length= snakeLength;
					snake.optimalTail= true;
					snake.optimalHead= true;

					return true;
				}
				
			}

			// The cuts below give up the minimal result, so they apply only when optimal is false.
			if (!optimal) {
				if (SPEED_LARGE_FILES) {
					// Applies only after 200 rounds, and only in a round that found a snake longer
					// than 20 ranges.
					if (c > 200 && bigSnake) {
						int d;

						{
							int best= 0;

							for (d= fmax; d >= fmin; d -= 2) {
								final int dd= d - fmid;
								final int x= fd[d + vOffset];
								final int y= x - d;
								// v grows with progress along the diagonal. It must beat 12 times
								// the sum of the round count and the distance from the middle
								// diagonal.
								final int v= (x - aStart) * 2 - dd;

								if (v > 12 * (c + (dd < 0 ? -dd : dd))) {
									if (v > best) {
										// Requires room for SNAKE_LIMIT ranges behind x and y, so
										// that the equality check below stays inside the box.
										if (aStart + SNAKE_LIMIT <= x && x < aLength && bStart + SNAKE_LIMIT <= y && y < bLength) {
											int u= 1;
											while (rangesEqual(x - u, y - u)) {
												if (u == SNAKE_LIMIT) {
													best= v;
													snake.x= x;
													snake.y= y;
													snake.length= u;
													break;
												}
												u++;
											}
										}
									}
								}
							}

							if (best > 0) {
								snake.optimalHead= true;
								snake.optimalTail= false;
								return true;
							}

						}

						{
							int best= 0;

							for (d= bmax; d >= bmin; d -= 2) {
								final int dd= d - bmid;
								final int x= bd[d + vOffset];
								final int y= x - d;
								final int v= (aLength - x) * 2 + dd;

								if (v > 12 * (c + (dd < 0 ? -dd : dd))) {
									if (v > best) {
										// Same requirement in the other direction: SNAKE_LIMIT
										// ranges must fit from x and y up to the end indices.
										if (aStart < x && x <= aLength - SNAKE_LIMIT && bStart < y && y <= bLength - SNAKE_LIMIT) {
											int u= 0;
											while (rangesEqual(x + u, y + u)) {
												if (u == SNAKE_LIMIT - 1) {
													best= v;
													snake.x= x;
													snake.y= y;
													snake.length= u + 1;
													break;
												}
												u++;
											}
										}
									}
								}
							}

							if (best > 0) {
								snake.optimalHead= false;
								snake.optimalTail= true;
								return true;
							}

						}
					}
				}

				// Once c reaches expensive, the search stops and splits at the furthest point
				// reached from either corner, with a snake length of 0. Only one side of the split
				// keeps the optimal flag.
				if (c >= expensive) {
					int fxybest= -1;
					int fxbest= 0;
					for (int d= fmax; d >= fmin; d -= 2) {
						// Points past the box are clamped to its edge.
						int x= Math.min(fd[d + vOffset], aLength);
						int y= x - d;
						if (bLength < y) {
							x= bLength + d;
							y= bLength;
						}
						if (fxybest < x + y) {
							fxybest= x + y;
							fxbest= x;
						}
					}

					int bxybest= Integer.MAX_VALUE;
					int bxbest= 0;
					for (int d= bmax; d >= bmin; d -= 2) {
						int x= Math.max(aStart, bd[d + vOffset]);
						int y= x - d;
						if (y < bStart) {
							x= bStart + d;
							y= bStart;
						}
						if (x + y < bxybest) {
							bxybest= x + y;
							bxbest= x;
						}
					}

					// Divide in shortest estimated path
					if (aLength + bLength - bxybest < fxybest - (aStart + bStart)) {
						snake.x= fxbest;
						snake.y= fxybest - fxbest;
						snake.optimalHead= true;
						snake.optimalTail= false;
					} else {
						snake.x= bxbest;
						snake.y= bxybest - bxbest;
						snake.optimalHead= false;
						snake.optimalTail= true;
					}

					snake.length= 0;
					return true;
				}
			}
		}
	}
	
	private boolean rangesEqual(int aIndex, int bIndex) {
		return a.rangesEqual(aIndex, b, bIndex);
	}
}
