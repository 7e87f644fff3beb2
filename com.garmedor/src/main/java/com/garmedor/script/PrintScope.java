/*
 * Chooses whether printing covers all pages or only a page range.
 */
package com.garmedor.script;

public enum PrintScope {
	ALL_PAGES,
	PAGE_RANGE
}
