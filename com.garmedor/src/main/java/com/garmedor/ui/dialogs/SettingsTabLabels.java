package com.garmedor.ui.dialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a comparison into the text shown on its settings tab.
 * <p>
 * The length limit is a character count, not a pixel width.
 */
final class SettingsTabLabels {

	/** The default longest label, in characters. */
	static final int MAX_LENGTH = 40;

	private static final String ARROW = " ↔ ";
	private static final String ELLIPSIS = "…";

	private SettingsTabLabels() {
	}

	/**
	 * The label of a comparison for the settings dialog.
	 * <p>
	 * A name the user gave wins outright. Otherwise the label is built from the last segment of each
	 * compared URI; a comparison with nothing readable and no name is labelled with {@code fallback}.
	 * Whatever results is then cut down to the maximum length.
	 */
	static String comparison(String userName, List<String> uris, String fallback) {
		return comparison(userName, uris, fallback, MAX_LENGTH);
	}

	static String comparison(String userName, List<String> uris, String fallback, int maxLength) {
		String name = userName;
		// An empty user name falls back to the URIs; null and empty URIs are skipped, and for two
		// URIs ending "a.txt" and "b.txt" the name is "a.txt ↔ b.txt".
		if (isEmpty(name)) {
			List<String> names = new ArrayList<>(uris.size());
			for (String uri : uris) {
				String last = lastSegment(uri);
				if (!isEmpty(last)) {
					names.add(last);
				}
			}
			name = String.join(ARROW, names);
		}
		if (isEmpty(name)) {
			name = fallback != null ? fallback : "";
		}
		return elideMiddle(name, maxLength);
	}

	/**
	 * The readable tail of a URI.
	 * <p>
	 * Both {@code /} and {@code \} separate a path here, and trailing separators are ignored.
	 */
	static String lastSegment(String uri) {
		if (uri == null) {
			return null;
		}
		int end = uri.length();
		// The loop stops at length 1, so a lone "/" stays "/", and "dir/sub/" gives "sub".
		while (end > 1 && (uri.charAt(end - 1) == '/' || uri.charAt(end - 1) == '\\')) {
			end--;
		}
		String trimmed = uri.substring(0, end);
		// With no separator, lastIndexOf gives -1, so the whole string is kept.
		return trimmed.substring(Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\')) + 1);
	}

	/** Cuts the middle rather than the end. */
	static String elideMiddle(String text, int max) {
		if (text.length() <= max) {
			return text;
		}
		// One character goes to the ellipsis and the head takes the odd one: with max 40, 20 head,
		// "…", 19 tail.
		int keep = max - 1;
		int head = (keep + 1) / 2;
		int tail = keep - head;
		return text.substring(0, head) + ELLIPSIS + text.substring(text.length() - tail);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
