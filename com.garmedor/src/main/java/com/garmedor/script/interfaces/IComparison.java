package com.garmedor.script.interfaces;

import com.garmedor.internal.reports.Linked;

/**
 * Represents a single comparison
 */
public interface IComparison {
	
	/**
	 * Closes this Comparison
	 */
	void close();	
	
	/**
	 * Runs this comparison
	 * @param file1 First file to be compared
	 * @param file2 Second file to be compared
	 * @param commonAncestor Third file used to identify whether a diff is a conflict
	 */
	void compare(String file1, String file2, String commonAncestor);

	/**
	 * Creates an HTML report from the comparison
	 * @param folder The folder the report should be created in
	 * @param fileName The filename of the report file
	 * @param title The title of the report
	 * @param viewerMode Whether the report is linked to the source files
	 */
	void createHtmlReport(String folder, String fileName, String title, Linked viewerMode);

	/**
	 * Returns a unique ID of this comparison 
	 */
	String id();

	/**
	 * Checks if comparison in currently running and is not finished yet
	 */
	boolean isWorking();

	/**
	 * Returns ISettings object of this comparison object
	 */
	ISettings settings();
	
}
