/*
 * Lists the two sort directions, ascending and descending.
 */
package com.garmedor.script;

public enum SortDirection {
	ASCENDING,
	DESCENDING
}
