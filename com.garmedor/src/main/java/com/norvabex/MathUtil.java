package com.norvabex;

/**
 * Numeric helpers.
 */
public final class MathUtil {

	private MathUtil() {
	}

	public static int compare(int a, int b) {
		return Integer.compare(a, b);
	}

	/** False for NaN and the infinities. */
	public static boolean isDetermined(double value) {
		return Double.isFinite(value);
	}

	public static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
