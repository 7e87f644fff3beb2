/*
 * Declares an indexed sequence of ranges that can be compared one by one against another
 * comparator.
 */
package com.garmedor.differencer.range;

public interface IRangeComparator {

	int getRangeCount();

	boolean rangesEqual(int leftIndex, IRangeComparator right, int rightIndex);

	boolean skipRangeComparison(int leftLength, int rightLength, IRangeComparator other);

}
