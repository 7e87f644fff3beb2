package com.norvabex.util;

/**
 * The earlier name of {@link ArrayUtil}, which holds the members.
 */
public final class ArrayHelper extends ArrayUtil {

	private ArrayHelper() {
	}
}
