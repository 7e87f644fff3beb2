/*
 * Lists the two page orientations, portrait and landscape, for printing.
 */
package com.garmedor.script;

public enum PageOrientation {
	PORTRAIT,
	LANDSCAPE
}
