package com.norvabex.util;

/**
 * The following position constants are used when moving the selection to the next or the previous range.
 */
public final class GotoConstants {

	/** Prevents an instance creation. */
	private GotoConstants() {

		// Do nothing
	}

	/** Previous position. */
	public static final int PREVIOUS= -1;

	/** Next position. */
	public static final int NEXT= 1;
}
