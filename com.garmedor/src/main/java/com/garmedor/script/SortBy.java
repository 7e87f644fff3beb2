package com.garmedor.script;

/**
 * What the entries of a folder comparison are sorted by.
 */
public enum SortBy {
	NAME,
	SIZE,
	DATE,
	TYPE,
	DIFFERENCE
}
