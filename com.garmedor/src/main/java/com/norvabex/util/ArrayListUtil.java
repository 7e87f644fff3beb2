package com.norvabex.util;

import java.util.ArrayList;

/**
 * ArrayList helpers.
 */
public class ArrayListUtil {

	protected ArrayListUtil() {
	}

	/** A new list holding the array's elements, nulls left out when skipNulls is set. */
	public static <T> ArrayList<T> createInstance(T[] array, boolean skipNulls) {
		final ArrayList<T> list = new ArrayList<>(array.length);
		addAll(list, array, skipNulls);
		return list;
	}

	/** Appends the array's elements to the list, nulls left out when skipNulls is set. */
	public static <T> void addAll(ArrayList<? super T> list, T[] array, boolean skipNulls) {
		list.ensureCapacity(list.size() + array.length);
		for (final T element : array) {
			if (element != null || !skipNulls) {
				list.add(element);
			}
		}
	}
}
