package com.garmedor.ui;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Tracks comparisons, kept by identity, for which it has already been asked whether they are
 * left-overs.
 */
public final class LaunchedComparisons
{
  /**
   * Lookup is by identity rather than equals, so two equal but separate documents are tracked
   * apart. All access is synchronized.
   */
  private final Set<Object> asked = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

  public synchronized void add(Object doc)
  {
    if( doc != null )
    {
      asked.add(doc);
    }
  }

  /**
   * A document counts as a left-over only when it is non-null, empty, not working, and has not
   * already been asked about. A null document always gives false.
   */
  public synchronized boolean isLeftOver(Object doc, boolean empty, boolean working)
  {
    if( doc != null && empty && ! working && ! asked.contains(doc) )
    {
      return true;
    }
    return false;
  }
}
