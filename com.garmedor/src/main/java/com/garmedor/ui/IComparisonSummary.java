/*
 * Describes one comparison summary: its texts, items, table data and the summary after it.
 */
package com.garmedor.ui;

public interface IComparisonSummary {
	String getName();

	String getTitle();

	String getDescription();

	IComparisonSummaryItem[] getItems();

	String[] getCharacteristics();

	String[][] getTableData();

	public IComparisonSummary getNextSummary();
}
