package com.garmedor.script;

/**
 * Synchronization operations of a folder comparison.
 */
public enum SyncOp {
	/** Copies newer and missing files from the source to the target. */
	UPDATE,
	/** Makes the target the same as the source, deleting what the source lacks. */
	MIRROR,
	/** Copies newer and missing files both ways. */
	UPDATE_BOTH,
	/** Three-way: takes each side's changes from the ancestor into the other side. */
	SYNC
}
