package com.norvabex;

/**
 * The earlier name of {@link ObjectUtil}.
 */
public final class ObjectHelper extends ObjectUtil {

	private ObjectHelper() {
	}

	/** Same as {@link ObjectUtil#areEqual(Object, Object)}. */
	public static boolean equals(Object o1, Object o2) {
		return areEqual(o1, o2);
	}
}
