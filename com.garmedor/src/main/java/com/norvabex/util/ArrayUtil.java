package com.norvabex.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayUtil {

	protected ArrayUtil() {
	}

	/** Index of the first element equal to value, -1 if none or the array is null. */
	public static int indexOf(Object[] array, Object value) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (array[i] == value || (array[i] != null && array[i].equals(value))) {
					return i;
				}
			}
		}
		return -1;
	}

	public static <T> T[] copyOf(T[] array, int length) {
		return Arrays.copyOf(array, length);
	}

	/** A new array of the component type holding the elements of first, then those of second. */
	@SuppressWarnings("unchecked")
	public static <T> T[] join(Class<? extends T> componentType, T[] first, T[] second) {
		final T[] result = (T[]) Array.newInstance(componentType, first.length + second.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/** Same as {@link #join(Class, Object[], Object[])}. */
	public static <T> T[] newInstanceFromAppend(Class<? extends T> componentType, T[] first, T[] second) {
		return join(componentType, first, second);
	}
}
