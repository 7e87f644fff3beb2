package com.norvabex.util;

import java.util.Collection;
import java.util.Map;

/**
 * Argument checks that throw when a value is missing or out of range, naming the argument.
 */
public final class Checker {

	private Checker() {
	}

	/** @throws NullPointerException if value is null */
	public static <T> T notNull(T value, String name) {
		if (value == null) {
			throw new NullPointerException(name);
		}
		return value;
	}

	/** @throws IllegalArgumentException if the string is empty, NullPointerException if null */
	public static String notEmpty(String value, String name) {
		if (notNull(value, name).isEmpty()) {
			throw new IllegalArgumentException("'" + name + "' cannot be empty");
		}
		return value;
	}

	public static <T extends Collection<?>> T notEmpty(T value, String name) {
		if (notNull(value, name).isEmpty()) {
			throw new IllegalArgumentException("'" + name + "' cannot be empty");
		}
		return value;
	}

	public static <T extends Map<?, ?>> T notEmpty(T value, String name) {
		if (notNull(value, name).isEmpty()) {
			throw new IllegalArgumentException("'" + name + "' cannot be empty");
		}
		return value;
	}

	public static <T> T[] notEmpty(T[] value, String name) {
		if (notNull(value, name).length == 0) {
			throw new IllegalArgumentException("'" + name + "' cannot be empty");
		}
		return value;
	}

	public static int[] notEmpty(int[] value, String name) {
		if (notNull(value, name).length == 0) {
			throw new IllegalArgumentException("'" + name + "' cannot be empty");
		}
		return value;
	}

	/** @throws IllegalArgumentException unless min &lt;= value &lt;= max */
	public static long inRange(long value, String name, long min, long max) {
		if (value < min || value > max) {
			throw new IllegalArgumentException(
					"'" + name + "' is " + value + ", not in [" + min + ", " + max + "]");
		}
		return value;
	}

	public static int inRange(int value, String name, int min, int max) {
		return (int) inRange((long) value, name, (long) min, (long) max);
	}
}
