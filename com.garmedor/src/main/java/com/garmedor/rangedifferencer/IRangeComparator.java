package com.garmedor.rangedifferencer;

/**
 * Compares ranges of two inputs by index.
 */
public interface IRangeComparator {
  int getRangeCount();

  boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex);

  /**
   * Allows skipping a costly comparison based on input lengths.
   */
  boolean skipRangeComparison(int length, int maxLength, IRangeComparator other);
}
