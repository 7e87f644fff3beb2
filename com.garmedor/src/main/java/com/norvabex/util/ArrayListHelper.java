package com.norvabex.util;

/**
 * The earlier name of {@link ArrayListUtil}, which holds the members.
 */
public final class ArrayListHelper extends ArrayListUtil {

	private ArrayListHelper() {
	}
}
