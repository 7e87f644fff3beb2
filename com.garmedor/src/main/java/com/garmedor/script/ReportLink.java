package com.garmedor.script;

/**
 * Which entries of a folder report link to their own file report.
 */
public enum ReportLink {
	ALL,
	CHANGED,
	NONE
}
