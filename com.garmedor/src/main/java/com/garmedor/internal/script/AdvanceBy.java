package com.garmedor.internal.script;

/**
 * What a synchronization's progress advances by: transferred bytes or transferred items.
 */
public enum AdvanceBy {
	BYTES,
	ITEMS
}
