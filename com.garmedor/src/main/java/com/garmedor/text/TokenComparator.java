/*
 * Holds the filter and index bookkeeping that the subclasses share. The constructor splits the
 * enabled filters into a line list and a character list. Filtering waits until the first call to
 * getRangeCount or getRealIndex, which runs the subclass filter. That method must finish by
 * calling endFilter, which stores the range count and the map from filtered range index to
 * original index and clears the pending flag. Ranges are compared only between comparators of the
 * same concrete class.
 */
package com.garmedor.text;

import com.garmedor.differencer.range.IRangeComparator;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.ITextFilter;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A super-class for document comparators that treat text comparison as a
 * comparison of ranges.
 */
public abstract class TokenComparator implements ITokenComparator
{
  private static final Logger LOG =
    LoggerFactory.getLogger(TokenComparator.class);


  protected List<ITextFilter> charFilters = new ArrayList<ITextFilter>();

  /**
   * Stays true until endFilter runs, so a filter that never calls endFilter runs again on every
   * query.
   */
  private boolean filterPending = true;

  private boolean ignoreCase;

  protected List<ITextFilter> lineFilters = new ArrayList<ITextFilter>();

  private int rangeCount;

  /**
   * Original index of each range kept after filtering; null means the indices map to themselves.
   */
  private int[] realIndices;


  protected TokenComparator()
  {
    super();
  }


  /**
   * Constructor.
   * 
   * @param filters
   *          , possible filters
   * @param ignoreCase
   *          , whether case is ignored
   */
  protected TokenComparator(List<? extends IFilter> filters, boolean ignoreCase)
  {
    setIgnoreCase(ignoreCase);
    cacheFilters(filters);
  }


  /**
   * Cache the enabled filters.
   * 
   * @param filters
   *          , a list of possible filters
   */
  protected void cacheFilters(List<? extends IFilter> filters)
  {
    // Adds to the existing lists instead of replacing them, so a second call repeats filters. Each
    // element must be an ITextFilter, and disabled ones are dropped.
    for (IFilter f : filters)
    {
      ITextFilter filter = (ITextFilter)f;

      if (filter.isEnabled())
      {

        if (filter.target() == TextFilter.Target.LINES)
        {
          lineFilters.add(filter);
        }
        else
        {
          charFilters.add(filter);
        }
      }
    }
  }


  /**
   * End filtering of a range of lines.
   * 
   * @param realIndices
   *          , the real indices
   * @param rangeCount
   *          , the number of ranges after filtering
   */
  protected void endFilter(List<Integer> realIndices, int rangeCount)
  {
    // Copies the boxed list into an int array that getRealIndex reads.
    if (realIndices != null)
    {

      if (LOG.isInfoEnabled())
      {
        LOG.info("realIndices=" + realIndices);
      }
      int realIndexCount = realIndices.size();
      this.realIndices = new int[realIndexCount];

      for (int realIndexIx = 0; realIndexIx < realIndexCount; realIndexIx++)
      {
        this.realIndices[realIndexIx] = realIndices.get(realIndexIx);
      }

      if (LOG.isDebugEnabled())
      {
        LOG.debug("End filter realIndices=" + Arrays.toString(this.realIndices));
      }
    }
    else
    {

      if (LOG.isDebugEnabled())
      {
        LOG.debug("End filter: realIndices=NO");
      }
    }
    this.rangeCount = rangeCount;
    filterPending = false;
  }


  /**
   * Filter the tokens.
   */
  protected abstract int filter();


  public final boolean getIgnoreCase()
  {
    return ignoreCase;
  }


  protected abstract Object getRange(int rangeIx);


  @Override
  public int getRangeCount()
  {
    if (filterPending)
    {
      filter();
    }
    return rangeCount;
  }


  /**
   * Example: with realIndices [0, 2, 5] and rangeCount 3, index 1 maps to 2 and index 3 maps to 6,
   * one past the last kept original index. Without a map the index comes back unchanged.
   */
  protected int getRealIndex(int rangeIx)
  {
    if (filterPending)
    {
      filter();
    }
    int realIx = -1;

    if (realIndices != null)
    {

      if (rangeIx >= 0 && rangeIx < rangeCount)
      {
        realIx = realIndices[rangeIx];
      }
      else
      {

        if (LOG.isInfoEnabled())
        {
          LOG.info("rangeIx == rangeCount, whereas it should be rangeCount -1");
        }
        realIx = realIndices[rangeCount - 1] + 1;
      }
    }
    else
    {
      realIx = rangeIx;
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("rangeIx=" + rangeIx + "   realIx=" + realIx);
    }
    return realIx;
  }


  @Override
  public int getTokenLength(int index)
  {
    // A token's length is the gap between two starts that follow each other, so getTokenStart must
    // accept index + 1 for the last token.
    return getTokenStart(index + 1) - getTokenStart(index);
  }


  @Override
  public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex)
  {
    // Comparators of different concrete classes never report equal ranges, and this check is what
    // makes the cast below hold.
    if (other == null || !other.getClass().equals(getClass()))
    {
      return false;
    }
    return rangesEqual(getRange(thisIndex), ((TokenComparator)other).getRange(otherIndex));
  }


  protected abstract boolean rangesEqual(Object thisRange, Object otherRange);


  public void setIgnoreCase(boolean ignoreCase)
  {
    this.ignoreCase = ignoreCase;
  }


  @Override
  public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other)
  {
    // Never asks the differencer to skip comparing ranges.
    return false;
  }


  @Override
  public String toString()
  {
    return ("rangeCount=" + rangeCount + ", realIndices=" + Arrays.toString(realIndices));
  }
}
