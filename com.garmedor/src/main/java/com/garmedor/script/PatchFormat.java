/*
 * Lists three patch formats: the context, normal and unified diff layouts.
 */
package com.garmedor.script;

public enum PatchFormat {
	CONTEXT,
	NORMAL,
	UNIFIED
}
