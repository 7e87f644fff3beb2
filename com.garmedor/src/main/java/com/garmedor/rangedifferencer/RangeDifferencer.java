package com.garmedor.rangedifferencer;

import com.garmedor.DiffType;
import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.internal.i;
import com.garmedor.internal.j;
import com.garmedor.internal.n;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * RangeDifferencer finds differences between two or three sequences of
 * entities. Depending on a preference, it uses either the optimal or the
 * default differencing algorithm.
 */
public final class RangeDifferencer {

  /**
   * Shared zero-length array passed to List.toArray so results come back typed as RangeDiff[].
   * Being empty, it is never written to.
   */
  public static final RangeDiff[] EMPTY_RESULT = new RangeDiff[0];

  /**
   * Tells whether both ranges have the same length and pairwise equal elements.
   */
  private static boolean rangesMatch(IRangeComparator c1, int first1,
      int length1, IRangeComparator c2, int first2, int length2) {
    // Ranges of different lengths can never match, so the element loop is skipped.
    if (length1 != length2) {
      return false;
    }
    int count = 0;
    // Stops at the first unequal pair, so count reaches length1 only when every pair is equal. Two
    // empty ranges match.
    while (count < length1 && rangeEquals(c1, first1 + count, c2, first2 + count))
      count++;
    return count == length1;
  }
  
  

  /**
   * Equality is decided by ca, which compares its element at ai against cb's element at bi.
   */
  static boolean rangeEquals(IRangeComparator ca, int ai, IRangeComparator cb, int bi) {
    return ca.rangesEqual(ai, cb, bi);
  }

  /**
   * Reads from the store whether the optimal differencer is to be used.
   */
  public RangeDifferencer(IPreferenceStore store) {
    // Read once at construction, so later preference changes do not affect this instance.
    this.optimal = store.getBoolean(PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString());
  }

  /**
   * Compute the differences between inputs<code>left</code> 
   * and <code>right</code>. A monitor can be passed to track the progress of
   * the operation. The result is an array of differences.
   * <p>
   * Generated differences are instances of <code>RangeDiff</code>.
   * </p>
   * 
   * @param monitor
   *          A progress monitor to indicate the duration of the operation, or
   *          <code>null</code> if progress information isn't needed.
   * @param left
   *          The first input comparator.
   * @param right
   *          The second input comparator.
   * @return An array of differences between <code>left</code> and
   *         <code>right</code>.
   */
  public RangeDiff[] findDiffs(IProgressMonitor monitor, IRangeComparator left, IRangeComparator right) {
    // Both comparators must be of exactly the same class. A subclass paired with its superclass
    // fails this assertion.
    Assert.isTrue(right.getClass().equals(left.getClass()));
    // Callers may pass null, but the algorithms always receive a monitor.
    if (monitor == null)
      monitor = new NullProgressMonitor();
      
    // The flag passed to n.a is always true on this branch.
    return optimal ? n.a(monitor, left, right, this.optimal)
                   : i.a(monitor, left, right);
  }

  /**
   * Compute the differences between inputs<code>left</code> 
   * and <code>right</code>. The result is an array of differences.
   * <p>
   * Generated differences are instances of <code>RangeDiff</code>.
   * </p>
   *
   * @param left
   *          The first input comparator.
   * @param right
   *          The second input comparator.
   * @return An array of differences between <code>left</code> and
   *         <code>right</code>.
   */
  public RangeDiff[] findDiffs(IRangeComparator left, IRangeComparator right) {
    return findDiffs(null, left, right);
  }

  /**
   * Compute the differences between inputs<code>{base, left, right}</code>. 
   * The result is an array of differences.
   * <p>
   * Generated differences are instances of <code>RangeDiff</code>.
   *
   * @param comparators
   *          The input comparators, indexed by Role.ANCESTOR, Role.FIRST,
   *          Role.SECOND.
   * @return An array of differences between <code>{base, left, right}</code>.
   */
  public RangeDiff[] findDiffs(IRangeComparator[] comparators) {
    return findDiffsX(null, comparators);
  }

  /**
   * Compute the differences between inputs<code>{base, left, right}</code> 
   * in slots Role.ANCESTOR, Role.FIRST, Role.SECOND. A monitor can be passed to track the progress of
   * the operation. The result is an array of differences.
   * <p>
   * Generated differences are instances of <code>RangeDiff</code>. Without an
   * ancestor, a two-way comparison is made.
   * </p>
   *
   * @param monitor
   *          A progress monitor to indicate the duration of the operation, or
   *          <code>null</code> if progress information isn't needed.
   * @param comparators
   *          The input comparators, indexed by Role.ANCESTOR, Role.FIRST,
   *          Role.SECOND.
   * @return An array of diffs
   */
  public RangeDiff[] findDiffsX(IProgressMonitor monitor, IRangeComparator[] comparators) {
    // Slots are read by Role.index(), so the array must be laid out by role rather than by
    // argument order.
    IRangeComparator comparatorAncestor = comparators[Role.ANCESTOR.index()];
    IRangeComparator comparatorLeft = comparators[Role.FIRST.index()];
    IRangeComparator comparatorRight = comparators[Role.SECOND.index()];
    // Without an ancestor this falls back to a two-way diff of FIRST against SECOND.
    if (comparatorAncestor == null)
      return findDiffs(monitor, comparatorLeft, comparatorRight);

    RangeDiff[] rdl = findDiffs(monitor, comparatorAncestor, comparatorRight);
    RangeDiff[] rdr = null;
    // The second comparison runs only if the first produced a result. A null from either
    // comparison gives an empty result, never a partial merge.
    if (rdl != null)
      rdr = findDiffs(monitor, comparatorAncestor, comparatorLeft);
    if (rdl == null || rdr == null)
      return RangeDiff.EMPTY_ARRAY;

    j cdl = new j(rdl);
    j cdr = new j(rdr);

    List result = new ArrayList();
    // Placeholder with kind 32, so buildDiff can always read a previous diff from the end of the
    // list, even for the first real change. It is removed before returning.
    result.add(new RangeDiff(32));

    int beginA = 0;
    int endA = 0;
    while (cdl.d != null || cdr.d != null) {
      cdl.c();
      cdr.c();
      // Takes whichever side's current diff has the smaller b. Ties go to cdl, and a side with no
      // current diff is never picked.
      j currentDiff = cdl.d == null ? cdr
              : (cdr.d == null ? cdl
                               : (cdl.d.b <= cdr.d.b ? cdl : cdr));
      beginA = currentDiff.d.b;
      endA = currentDiff.d.leftEnd();
      {
        currentDiff.b();
        currentDiff = currentDiff.a(cdl, cdr);
        // Keeps absorbing diffs from either side that begin at or before endA. endA grows whenever
        // one reaches further, so overlapping changes merge into a single three-way diff.
        while (currentDiff.d != null && currentDiff.d.b <= endA) {
          int tmpEndA = currentDiff.d.leftEnd();
          currentDiff.b();
          if (tmpEndA >= endA) {
            endA = tmpEndA;
            currentDiff = currentDiff.a(cdl, cdr);
          }
        }
      }
      result.add(buildDiff(cdl, cdr, result, comparatorRight, comparatorLeft,
          beginA, endA));
    }
    // Drops the placeholder added before the loop.
    result.remove(0);
    return (RangeDiff[]) result.toArray(EMPTY_RESULT);
  }

  private static RangeDiff buildDiff(j cdr, j cdl, List result, IRangeComparator comparatorRight, IRangeComparator comparatorLeft, int beginA, int endA) {
    // The last entry added, which is the placeholder for the first change, supplies the end
    // positions used to translate ancestor positions on a side with no diffs.
    RangeDiff rd = (RangeDiff) result.get(result.size() - 1);

    int kind = 32;
    int rBeginA;
    int rEndA;
    int rBeginB;
    int rEndB;

    // At least one side must contribute a diff to this merged change.
    Assert.isTrue(cdr.a() != 0 || cdl.a() != 0);

    // With no diffs on this side, its range is the ancestor range shifted by the offset left after
    // the previous diff. For example, a previous ancestorEnd of 10 and rightEnd of 12 with beginA
    // 15 give rBeginB 17.
    if (cdr.a() == 0) {
      rBeginB = beginA - rd.ancestorEnd() + rd.rightEnd();
      rEndB = endA - rd.ancestorEnd() + rd.rightEnd();
      kind = 4;
    } else {
      RangeDiff first = (RangeDiff) cdr.a.get(0);
      RangeDiff last = (RangeDiff) cdr.a.get(cdr.a.size() - 1);

      // The start is mapped through the first contributing diff and the end through the last, so
      // the span covers everything merged between them.
      rBeginB = beginA - first.b + first.d;
      rEndB = endA - last.leftEnd() + last.rightEnd();
    }

    if (cdl.a() == 0) {
      rBeginA = beginA - rd.ancestorEnd() + rd.leftEnd();
      rEndA = endA - rd.ancestorEnd() + rd.leftEnd();
      kind = 8;
    } else {
      RangeDiff first = (RangeDiff) cdl.a.get(0);
      RangeDiff last = (RangeDiff) cdl.a.get(cdl.a.size() - 1);

      rBeginA = beginA - first.b + first.d;
      rEndA = endA - last.leftEnd() + last.rightEnd();
    }

    // Kind is still 32 only when both sides contributed diffs. Equal content on both sides then
    // gives 16, otherwise 12.
    if (kind == 32) {
      if (rangesMatch(comparatorRight, rBeginB, rEndB - rBeginB, comparatorLeft, rBeginA, rEndA - rBeginA)) {
        kind = 16;
      } else {
        kind = 12;
      }
    }

    // Argument order is right, left, ancestor, each given as a start and a length.
    return new RangeDiff(kind, rBeginB, rEndB - rBeginB, rBeginA, rEndA - rBeginA, beginA, endA - beginA);
  }


  /**
   * Compute the all the ranges of both inputs<code>left</code>
   * and <code>right</code>. The result is an array of differences.
   * <p>
   * Generated ranges contain references to the source of the range, a range 
   * kind and a range of elements matching the difference. Generated differences 
   * are instances of <code>RangeDiff</code>.
   * </p>
   *
   * @param left
   *          The first input comparator.
   * @param right
   *          The second input comparator.
   * @return An array of ranges on <code>left</code> and <code>right</code>.
   */
  public RangeDiff[] findRanges(IRangeComparator left, IRangeComparator right) {
     return findRanges(null, left, right);
  }

  /**
   * Compute the all the ranges of both inputs<code>left</code>
   * and <code>right</code>. A monitor can be passed to track the progress of
   * the operation.
   * <p>
   * Generated ranges contain references to the source of the range, a range 
   * kind and a range of elements matching the difference. Generated differences 
   * are instances of <code>RangeDiff</code>. The ranges are ordered by
   * rightStart.
   * </p>
   *
   * @param monitor
   *          A progress monitor to indicate the duration of the operation, or
   *          <code>null</code> if progress information isn't needed.
   * 
   * @param left
   *          The first input comparator.
   * @param right
   *          The second input comparator.
   * @return An array of ranges on <code>left</code> and <code>right</code>.
   */
  public RangeDiff[] findRanges(IProgressMonitor monitor, IRangeComparator left, IRangeComparator right) {
     // Fills the gaps between diffs with SAME ranges, so the output covers both inputs from start
     // to end in order.
     RangeDiff[] differences = findDiffs(monitor, left, right);
    List result = new ArrayList();
    int rightPos = 0;
    int leftPos= 0;
    for (int i = 0; i < differences.length; i++) {
      RangeDiff diff = differences[i];
      RangeDiff range= new RangeDiff(DiffType.SAME.value(), rightPos, diff.rightStart()-rightPos, leftPos, diff.leftStart()-leftPos);
      // Empty gaps, such as adjacent diffs or a diff starting at 0, produce no SAME range.
      if (range.maxLength() != 0)
        result.add(range);
      result.add(diff);
      rightPos= diff.rightEnd();
      leftPos= diff.leftEnd();
    }
    // Tail after the last diff, up to each comparator's range count. For example, a last diff
    // ending at 8 on a right side of 10 leaves a SAME range of length 2.
    RangeDiff range= new RangeDiff(DiffType.SAME.value(), rightPos, right.getRangeCount()-rightPos, leftPos, left.getRangeCount()-leftPos);
    if (range.maxLength() > 0)
      result.add(range);
    return (RangeDiff[]) result.toArray(EMPTY_RESULT);
  }

  /**
   * Compute all the ranges of inputs<code>{base, left, right}</code>,
   * both the unchanged ranges and the differences between them.
   * <p>
   * Generated ranges contain references to the source of the range, a range 
   * kind and a range of elements matching the difference. Generated differences 
   * are instances of <code>RangeDiff</code>.
   * </p>
   *
   * @param comparators
   *          The input comparators, indexed by Role.ANCESTOR, Role.FIRST,
   *          Role.SECOND.
   * @return An array of diffs
   */
  public RangeDiff[] findRanges(IRangeComparator[] comparators) {
    return findRanges(null, comparators);
  }
  /**
   * Compute all the ranges of inputs<code>{base, left, right}</code>,
   * both the unchanged ranges and the differences between them.
   * A monitor can be passed to track the progress of the operation.
   * <p>
   * Generated ranges contain references to the source of the range, a range 
   * kind and a range of elements matching the difference. Generated differences 
   * are instances of <code>RangeDiff</code>.
   * </p>
   *
   * @param monitor
   *          A progress monitor to indicate the duration of the operation, or
   *          <code>null</code> if progress information isn't needed.
   * @param comparators
   *          The input comparators, indexed by Role.ANCESTOR, Role.FIRST,
   *          Role.SECOND.
   * @return An array of diffs
   */
  public RangeDiff[] findRanges(IProgressMonitor monitor, IRangeComparator[] comparators) {
    IRangeComparator comparatorAncestor = comparators[Role.ANCESTOR.index()];
    IRangeComparator comparatorLeft = comparators[Role.FIRST.index()];
    IRangeComparator comparatorRight = comparators[Role.SECOND.index()];
    // Without an ancestor, the two-way ranges of FIRST against SECOND are returned instead.
    if (comparatorAncestor == null)
      return findRanges(monitor, comparatorLeft, comparatorRight);
    RangeDiff[] differences = findDiffsX(monitor, comparators);
    List result = new ArrayList();
    int rightPos = 0;
    int leftPos= 0;
    int ancestorPos = 0;
    for (int i = 0; i < differences.length; i++) {
      RangeDiff diff = differences[i];
      // Same gap filling as the two-way case, with the ancestor position tracked as well.
      RangeDiff range= new RangeDiff(DiffType.SAME.value(), rightPos, diff.rightStart()-rightPos, leftPos, diff.leftStart()-leftPos, ancestorPos, diff.ancestorStart()-ancestorPos);
      if (range.maxLength() > 0) {
        result.add(range);
      }
      result.add(diff);
      rightPos= diff.rightEnd();
      leftPos= diff.leftEnd();
      ancestorPos= diff.ancestorEnd();
    }
    RangeDiff range= new RangeDiff(DiffType.SAME.value(), rightPos, comparatorRight.getRangeCount()-rightPos, leftPos, comparatorLeft.getRangeCount()-leftPos, ancestorPos, comparatorAncestor.getRangeCount()-ancestorPos);
    if (range.maxLength() > 0)
      result.add(range);

    return (RangeDiff[]) result.toArray(EMPTY_RESULT);
  }

  /**
   * Indicator for finding optimal differences.
   */
  private final boolean optimal;

}
