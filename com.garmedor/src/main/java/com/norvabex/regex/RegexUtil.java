package com.norvabex.regex;

import java.io.File;

/**
 * Turns shell patterns into regular expressions: "*" matches any run of characters, "?" one
 * character, everything else itself. Several patterns in one expression are separated by
 * {@link #SUB_EXPRESSION_SEPARATOR}, e.g. "*.c;*.h".
 */
public final class RegexUtil {

	public static final String SUB_EXPRESSION_SEPARATOR = ";";

	/** Flag: each wildcard becomes a capturing group, so that its text can be compared. */
	public static final int CAPTURE = 1;
	/** Flag: the expression is the second one of a {@link DualPattern}; its groups are compared with the first one's. */
	public static final int SECONDARY = 2;
	/**
	 * Flag: the pattern matches a path with "/" separators; "*" and "?" stay within one segment,
	 * "**" crosses segments, and a pattern without "/" matches the last segment at any depth.
	 */
	public static final int PATH = 4;

	private RegexUtil() {
	}

	/** The regex of an expression that may hold several patterns; any one of them must match. */
	public static String shell2regex(String shellExp, int flags) {
		final String[] parts = shellExp.split(SUB_EXPRESSION_SEPARATOR, -1);
		if (parts.length == 1) {
			return shell2regexSingle(shellExp.trim(), flags);
		}
		final StringBuilder sb = new StringBuilder();
		for (final String part : parts) {
			if (part.trim().isEmpty()) {
				continue;
			}
			sb.append(sb.length() > 0 ? "|" : "").append("(?:").append(shell2regexSingle(part.trim(), flags)).append(')');
		}
		return sb.toString();
	}

	/** The regex of one pattern; separators are not treated specially. */
	public static String shell2regexSingle(String shellExp, int flags) {
		final boolean path = (flags & PATH) != 0;
		final boolean capture = (flags & CAPTURE) != 0;
		final StringBuilder regex = new StringBuilder();
		if (path && shellExp.indexOf('/') < 0) {
			regex.append("(?:.*/)?");
		}
		final StringBuilder literal = new StringBuilder();
		for (int i = 0; i < shellExp.length(); i++) {
			final char c = shellExp.charAt(i);
			String part = null;
			if (c == '*') {
				final boolean deep = path && i + 1 < shellExp.length() && shellExp.charAt(i + 1) == '*';
				if (deep) {
					i++;
				}
				part = path && !deep ? "[^/]*" : ".*";
			} else if (c == '?') {
				part = path ? "[^/]" : ".";
			}
			if (part == null) {
				literal.append(c);
				continue;
			}
			if (literal.length() > 0) {
				regex.append(quote(literal));
				literal.setLength(0);
			}
			regex.append(capture ? "(" + part + ")" : part);
		}
		if (literal.length() > 0) {
			regex.append(quote(literal));
		}
		return regex.toString();
	}

	/**
	 * An expression saved before patterns matched paths: its patterns were separated by the
	 * system's path separator, which becomes {@link #SUB_EXPRESSION_SEPARATOR}.
	 */
	public static String upgradeShellex(String shellExp) {
		return shellExp.replace(File.pathSeparator, SUB_EXPRESSION_SEPARATOR);
	}

	private static String quote(CharSequence literal) {
		final String s = literal.toString();
		return s.contains("\\E") ? java.util.regex.Pattern.quote(s) : "\\Q" + s + "\\E";
	}
}
