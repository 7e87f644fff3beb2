package com.garmedor.internal;

import com.garmedor.differencer.range.IRangeComparator;
import com.garmedor.differencer.range.RangeDiff;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds differences between two range comparators using an algorithm that
 * (probably) does not find the optimal solution, but produces acceptable
 * results in much less time.
 */
public final class SuboptimalDifferencer
{
	/**
	 * Finds differences between two range comparators using
	 * {@link RangeComparatorLCS}. The monitor, if any, is marked done when
	 * finished.
	 * 
	 * @param monitor monitor to update with long-lived algorithm, or
	 *            {@code null}
	 * @param left first range stream
	 * @param right second range stream
	 * @param threeWay three-way flag passed to the comparator
	 * @return set of differences
	 */
	public static RangeDiff[] findDiffs( IProgressMonitor monitor, IRangeComparator left, IRangeComparator right,
		boolean threeWay )
	{
		final RangeComparatorLCS diff = new RangeComparatorLCS( left, right, threeWay );
		try
		{
			// The LCS pass must finish before getDiffs, which builds the differences from it; a
			// null monitor is passed to both.
			diff.longestCommonSubsequence( monitor );
			return diff.getDiffs( monitor );
		}
		finally
		{
			// Runs even when either step throws, so a supplied monitor is always marked done.
			if ( monitor != null )
				monitor.done();
		}
	}
}
