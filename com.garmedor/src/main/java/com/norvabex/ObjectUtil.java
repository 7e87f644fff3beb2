package com.norvabex;

/**
 * Object helpers.
 */
public class ObjectUtil {

	protected ObjectUtil() {
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean areEqual(Object o1, Object o2) {
		return o1 == o2 || (o1 != null && o1.equals(o2));
	}
}
