package com.garmedor.ui.dialogs;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The pure matching the settings search runs on.
 * <p>
 * Every typed word must begin some word of a page's text. So "com", "com w" and "comparison werk"
 * can find the same thing, and "comparison" alone finds "comparisonWorkDirectory" but not
 * "execution". The pattern is never treated as a regular expression, so a typed parenthesis cannot
 * derail the search. Deliberately free of SWT and JFace so it is exercised without a display.
 */
final class SettingsSearchQuery {

	static final SettingsSearchQuery EMPTY = new SettingsSearchQuery(Collections.emptyList());

	private final List<String> words;

	private SettingsSearchQuery(List<String> words) {
		this.words = words;
	}

	static SettingsSearchQuery parse(String typed) {
		List<String> words = wordsOf(typed);
		return words.isEmpty() ? EMPTY : new SettingsSearchQuery(words);
	}

	boolean isEmpty() {
		return words.isEmpty();
	}

	List<String> words() {
		return words;
	}

	/**
	 * Whether every typed word begins a word of one of the texts. An empty query matches everything.
	 */
	boolean matchesAll(Iterable<String> texts) {
		if (words.isEmpty()) {
			return true;
		}
		List<String> available = new ArrayList<>();
		for (String text : texts) {
			available.addAll(wordsOf(text));
		}
		for (String word : words) {
			if (!anyStartsWith(available, word)) {
				return false;
			}
		}
		return true;
	}

	/** Whether any typed word begins a word of the text; an empty query matches nothing. */
	boolean matchesAny(String text) {
		if (words.isEmpty()) {
			return false;
		}
		List<String> available = wordsOf(text);
		for (String word : words) {
			if (anyStartsWith(available, word)) {
				return true;
			}
		}
		return false;
	}

	private static boolean anyStartsWith(List<String> candidates, String prefix) {
		for (String candidate : candidates) {
			if (candidate.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A label with its mnemonics and markup removed, with {@code &&} kept as an ampersand.
	 */
	static String plain(String label) {
		if (label == null) {
			return "";
		}
		String removed = label.replaceAll("<[^>]*>", "");
		String unescaped = removed.replace("&&", "\u0001").replace("&", "");
		return unescaped.replace("\u0001", "&");
	}

	/** Lowercased, accent-stripped words of a text. */
	static List<String> wordsOf(String text) {
		if (text == null || text.isEmpty()) {
			return Collections.emptyList();
		}
		String folded = Normalizer.normalize(plain(text), Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "")
				.toLowerCase(Locale.ROOT);
		List<String> words = new ArrayList<>();
		int start = -1;
		for (int i = 0; i < folded.length(); i++) {
			boolean part = Character.isLetterOrDigit(folded.charAt(i));
			if (part && start < 0) {
				start = i;
			} else if (!part && start >= 0) {
				words.add(folded.substring(start, i));
				start = -1;
			}
		}
		if (start >= 0) {
			words.add(folded.substring(start));
		}
		return words;
	}
}
