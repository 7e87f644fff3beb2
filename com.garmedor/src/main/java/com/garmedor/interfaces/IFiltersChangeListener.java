/*
 * A listener with one call to recompare and one reporting filter changes.
 */
package com.garmedor.interfaces;

public interface IFiltersChangeListener {
  void recompare();
  void filtersChanged(boolean structureFiltersChanged, boolean isMarkOnlyChange);
}
