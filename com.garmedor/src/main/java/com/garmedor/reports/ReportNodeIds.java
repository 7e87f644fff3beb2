/*
 * Holds string constants naming report nodes, starting with the configuration node.
 */
package com.garmedor.reports;

public final class ReportNodeIds {
	
	public static final String CONFIGURATION = "configuration";

	private ReportNodeIds() {
		
	}
}
