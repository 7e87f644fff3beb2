/*
 * Names the two units a text filter can work on: characters or lines.
 */
package com.garmedor.script;

public enum TextFilterTarget {
	CHARS,
	LINES
}
