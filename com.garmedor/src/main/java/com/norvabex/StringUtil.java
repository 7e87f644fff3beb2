package com.norvabex;

import java.util.Collection;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * String helpers: null-safe tests and comparisons, literal replacement, joining and shortening
 * with an ellipsis, by characters or by pixel width.
 */
public class StringUtil {

	public static final String ELLIPSIS = "...";

	protected StringUtil() {
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/** The string itself, or "" for null. */
	public static String makeSafe(String s) {
		return s == null ? "" : s;
	}

	/** Same as {@link #makeSafe(String)}. */
	public static String getSafeString(String s) {
		return makeSafe(s);
	}

	/** Replaces every occurrence of the literal target; a null or empty target changes nothing. */
	public static String replace(String s, String target, String replacement) {
		if (s == null || isEmpty(target)) {
			return s;
		}
		return s.replace(target, makeSafe(replacement));
	}

	public static String join(Object[] parts, String separator) {
		return join(parts, 0, parts.length, separator);
	}

	/** Joins parts[from] up to, not including, parts[to]. */
	public static String join(Object[] parts, int from, int to, String separator) {
		final StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			if (i > from) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static String join(Collection<?> parts, String separator) {
		return join(parts.toArray(), separator);
	}

	/**
	 * Compares two strings, with or without case.
	 *
	 * @param nullsFirst whether null sorts before every string, else after
	 */
	public static int compare(String s1, String s2, boolean caseSensitive, boolean nullsFirst) {
		if (s1 == s2) {
			return 0;
		}
		if (s1 == null || s2 == null) {
			return (s1 == null) == nullsFirst ? -1 : 1;
		}
		return caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
	}

	/** The string cut to at most limit characters, ending in an ellipsis when cut. */
	public static String ensureLimit(String s, int limit) {
		if (s == null || s.length() <= limit) {
			return s;
		}
		return s.substring(0, Math.max(0, limit - ELLIPSIS.length())) + ELLIPSIS;
	}

	/**
	 * Shortens a string longer than maxLength to maxLength characters: the first prefixLength
	 * characters, an ellipsis and the end of the string.
	 */
	public static String ellipsize(String s, int prefixLength, int maxLength) {
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		final int prefix = Math.min(prefixLength, Math.max(0, maxLength - ELLIPSIS.length()));
		final int suffix = Math.max(0, maxLength - ELLIPSIS.length() - prefix);
		return s.substring(0, prefix) + ELLIPSIS + s.substring(s.length() - suffix);
	}

	/** Shortens the string in its middle so that it fits width pixels in the control's font. */
	public static String ellipsize(String s, Control control, int width) {
		if (s == null || control == null || control.isDisposed()) {
			return s;
		}
		final GC gc = new GC(control);
		try {
			gc.setFont(control.getFont());
			return gc.textExtent(s).x <= width ? s : truncateMiddleToWidth(s, gc, width);
		} finally {
			gc.dispose();
		}
	}

	/**
	 * The longest form "head...tail" of the string, head and tail of equal length, that fits
	 * width pixels in the GC's font; the whole string when it fits.
	 */
	public static String truncateMiddleToWidth(String s, GC gc, int width) {
		if (s == null || gc.textExtent(s).x <= width) {
			return s;
		}
		int low = 0;
		int high = s.length() / 2;
		while (low < high) {
			final int keep = (low + high + 1) / 2;
			if (gc.textExtent(middle(s, keep)).x <= width) {
				low = keep;
			} else {
				high = keep - 1;
			}
		}
		return middle(s, low);
	}

	private static String middle(String s, int keep) {
		return s.substring(0, keep) + ELLIPSIS + s.substring(s.length() - keep);
	}
}
