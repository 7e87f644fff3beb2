/*
 * Tree of merge nodes over a CompareInput with its filters, three-way flag, listeners and a
 * refresh step; it also provides a comparison summary.
 */
package com.garmedor;

import com.garmedor.interfaces.IFilters;
import com.garmedor.ui.IComparisonSummaryProvider;

public interface IMergeTree extends IComparisonSummaryProvider {
	public void addListener(IMergeTreeListener listener);

	public CompareInput compareInput();

	public void dispose();

	public IFilters filters();

	public void refresh();

	public void removeListener(IMergeTreeListener listener);

	public IMergeTreeNode rootNode();

	public boolean threeWay();
}
