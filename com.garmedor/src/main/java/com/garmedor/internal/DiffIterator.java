package com.garmedor.internal;

import com.garmedor.differencer.range.RangeDiff;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks an array of RangeDiff and collects each consumed entry in diffs. The field diff holds the
 * entry that next() will add.
 */
public class DiffIterator
{
    private RangeDiff[] arrDiffs;                 // Initial array of differences for all rows.

    public RangeDiff    diff;                     // Current difference diff in the iterator (its list).

    int                 diffIx;                   // An index of the next difference diff in initial array.

    public final List<RangeDiff> diffs;        // The differences list found via this iterator.


    /**
     * The array must not be null. For an empty array, diff starts as null.
     */
    public DiffIterator(RangeDiff[] arrDiffs)
    {
        this.arrDiffs = arrDiffs;
        diffIx        = 0;

        diffs = new ArrayList<RangeDiff>(arrDiffs.length);

//      Prefetch the first difference in the iterator if there is one.

        if (diffIx < this.arrDiffs.length)
            diff = this.arrDiffs[diffIx++];
        else
            diff = null;
    }

//  Return number of differences in this iterator.

    public int count()
    {
        // Counts consumed entries, not the total held in arrDiffs.
        return diffs.size();
    }

//  Place the current difference diff in the diffIterator.
//  Then prefetch the followed diff if any.

    public void next()
    {
        diffs.add(diff);
        if (diff != null)
        {
            if (diffIx < arrDiffs.length)
                diff = arrDiffs[diffIx++];
            else
                diff = null;
        }
    }// next

//  Return the iterator 'second' or 'first' that is not 'this' iterator.

    public DiffIterator other(DiffIterator second, DiffIterator first)
    {
        // Returns first when this is second, and second otherwise, so the result is second
        // whenever this is neither.
        return this == second ? first : second;
    }

    public void removeAll()
    {
        // Only the collected list is cleared; diff and diffIx keep their position.
        diffs.clear();
    }

    @Override
    public String toString()
    {
        return "total=" + arrDiffs.length + ", iterated=" + diffs.size() + ", currentIx= " + diffIx;
    }
}
