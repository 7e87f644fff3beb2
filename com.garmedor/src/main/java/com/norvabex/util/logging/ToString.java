package com.norvabex.util.logging;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Builds the text of a log message: labels followed by values, arrays and collections written
 * element by element, and objects named by class and identity where asked.
 */
public class ToString {

	/**
	 * Marks an object whose own toString is short enough to stand in a log line.
	 */
	public interface IToStringSimple {
	}

	private final StringBuilder sb = new StringBuilder();

	public ToString append(Object text) {
		sb.append(value(text));
		return this;
	}

	public ToString append(String label, Object value) {
		if (label != null) {
			sb.append(label);
		}
		sb.append(value(value));
		return this;
	}

	/**
	 * Writes the label, then each element of the array or collection, separated by separator;
	 * with inline false each element starts on its own separator, the first included.
	 */
	public ToString append(String label, Object values, boolean inline, String separator) {
		if (label != null) {
			sb.append(label);
		}
		if (values == null) {
			sb.append("null");
			return this;
		}
		Object[] items = values instanceof Collection<?> ? ((Collection<?>) values).toArray()
				: values.getClass().isArray() ? toArray(values) : new Object[] { values };
		sb.append('[').append(items.length).append(']');
		for (int i = 0; i < items.length; i++) {
			if (!inline || i > 0) {
				sb.append(separator);
			}
			sb.append(value(items[i]));
		}
		return this;
	}

	/** Writes the label and the object's simple class name with its identity hash. */
	public ToString appendID(String label, Object object) {
		if (label != null) {
			sb.append(label);
		}
		sb.append(id(object));
		return this;
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	private static Object[] toArray(Object array) {
		Object[] items = new Object[Array.getLength(array)];
		for (int i = 0; i < items.length; i++) {
			items[i] = Array.get(array, i);
		}
		return items;
	}

	private static String id(Object object) {
		return object == null ? "null"
				: object.getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(object));
	}

	private static String value(Object value) {
		if (value != null && value.getClass().isArray()) {
			StringBuilder b = new StringBuilder("{");
			Object[] items = toArray(value);
			for (int i = 0; i < items.length; i++) {
				b.append(i > 0 ? ", " : "").append(value(items[i]));
			}
			return b.append('}').toString();
		}
		return String.valueOf(value);
	}
}
