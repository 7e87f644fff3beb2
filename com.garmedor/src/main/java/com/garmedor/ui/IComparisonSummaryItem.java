package com.garmedor.ui;

/**
 * Summary Items are used to determine the component of a particular aspect of a
 * comparison, both in terms of description and totals.
 */

public interface IComparisonSummaryItem {
	String getName();

	/**
	 * The status line needs non-null DELETED, ADDED and DIFFERENT values, while CONFLICTING may be
	 * null.
	 */
	Object getValue(String key);

	IComparisonSummaryItem[] getItems();

	int getItemCount();
}
