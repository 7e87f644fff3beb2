package com.garmedor.ui;

import java.util.List;

/**
 * Represents information about a {@link Diff} for graphic presentation.
 * The information includes title, description, source/target summary items,
 * and a list of table rows.
 */
public interface IDiffSummary {
	
	/**
	 * Name used for display in title. 
	 */
	public String getName();
	
	/**
	 * Title of this this summary(contain MIME type).
	 */
	public String title();
	
	/**
	 * Description of this kind of summary.
	 */
	public String description();
	

	/**
	 * Columns in main summary table.
	 */
	public String[] properties();

	
	/**
	 * Data for main summary table.
	 */
	String[][] tableData();
	
	/**
	 * List of differences.
	 */
	List<IDiffSummaryItem> getItems();

	/**
	 * Requests next summary object in a series.
	 */
	IDiffSummary nextSummary();
	
}
