package com.garmedor;

import com.garmedor.script.Comparison.Method;

import java.util.Set;

/**
 * Helpers for sets of {@link Method comparison methods}.
 */
public final class DiffMethodUtil {

	/**
	 * Returns the display names of the given methods joined by '/', e.g. "size/date"; AS_TEXT has
	 * no name.
	 */
	public static String format(Set<Method> methods) {
		StringBuilder sb = new StringBuilder();
		for (Method method : methods) {
			String text = method.toDisplayString();
			if (!text.isEmpty()) {
				if (sb.length() > 0) {
					sb.append('/');
				}
				sb.append(text);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns {@code true} if the methods compare the content of the files (byte by byte or as
	 * text), {@code false} if only their metadata.
	 */
	public static boolean isContent(Set<Method> methods) {
		return methods.contains(Method.BYTE_BY_BYTE) || methods.contains(Method.AS_TEXT);
	}

	private DiffMethodUtil() {
	}
}
