package com.garmedor.script;

/**
 * Merge operations of a text comparison.
 */
public enum MergeOp {
	APPEND,
	DELETE,
	MERGE,
	REPLACE
}
