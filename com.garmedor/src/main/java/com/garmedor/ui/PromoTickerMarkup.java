package com.garmedor.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses promotional ticker messages: optional <em>inline</em> {@code <a>} / {@code <strong>} spans,
 * with the rest of the message rendered like normal body text. Messages without those tags are plain strings.
 * <p>
 * Supported (checked in order at each position):
 * <ul>
 *   <li>{@code <a>...</a>} — link; inner text must not contain {@code '<'}.</li>
 *   <li>{@code <strong>...</strong>} — bold body; inner text must not contain {@code '<'}.</li>
 * </ul>
 * Malformed {@code <a>} / {@code <strong>} (missing close) → treat the whole string as plain text.
 * Anything else: {@code '<'} starts a tag skipped until the next {@code '>'}; plain runs are normal body text up to
 * the next {@code '<'}.
 */
public final class PromoTickerMarkup {
	private static final String OPEN_A = "<a>";
	private static final String CLOSE_A = "</a>";
	private static final String OPEN_STRONG = "<strong>";
	private static final String CLOSE_STRONG = "</strong>";

	public static final class Segment {
		public final String text;
		public final boolean isLink;
		public final boolean isStrong;

		public Segment(final String text, final boolean isLink, final boolean isStrong) {
			this.text = text != null ? text : "";
			this.isLink = isLink;
			this.isStrong = isStrong;
		}
	}

	public static final class ParsedMessage {
		private final String displayText;
		private final List<Segment> segments;

		ParsedMessage(final String displayText, final List<Segment> segments) {
			this.displayText = displayText;
			this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
		}

		public String getDisplayText() {
			return displayText;
		}

		public List<Segment> getSegments() {
			return segments;
		}
	}

	private PromoTickerMarkup() {}

	/**
	 * Only opening tags count, so a message holding just other tags or a stray closing tag is
	 * treated as plain text.
	 */
	public static boolean hasMarkup(final String message) {
		if (message == null || message.isEmpty()) {
			return false;
		}
		return message.contains(OPEN_A) || message.contains(OPEN_STRONG);
	}

	public static ParsedMessage parse(final String raw) {
		final String input = raw != null ? raw : "";
		// A null result means "no markup" and tells callers to render the raw string themselves.
		if (!hasMarkup(input)) {
			return null;
		}
		try {
			final List<Segment> segments = new ArrayList<>();
			parseContent(input, segments);
			final StringBuilder flat = new StringBuilder();
			for (final Segment s : segments) {
				flat.append(s.text);
			}
			return new ParsedMessage(flat.toString(), segments);
		} catch (final MalformedMarkup markup) {
			// Any malformed span discards everything parsed so far and returns the whole input as
			// one plain segment, with the tags still in it.
			return new ParsedMessage(input, Collections.singletonList(new Segment(input, false, false)));
		}
	}

	/**
	 * Throws MalformedMarkup for an unclosed span, a nested tag inside a span, a stray closing
	 * tag, or a '<' with no later '>'. Example: "Hi <strong>x</strong>!" gives "Hi ", bold "x",
	 * "!".
	 */
	private static void parseContent(final String s, final List<Segment> out) {
		int i = 0;
		final int n = s.length();
		while (i < n) {
			if (startsWith(s, i, OPEN_A)) {
				final int innerStart = i + OPEN_A.length();
				final int close = s.indexOf(CLOSE_A, innerStart);
				if (close < 0) {
					throw new MalformedMarkup();
				}
				final String inner = s.substring(innerStart, close);
				if (inner.indexOf('<') >= 0) {
					throw new MalformedMarkup();
				}
				out.add(new Segment(inner, true, false));
				i = close + CLOSE_A.length();
				continue;
			}
			if (startsWith(s, i, OPEN_STRONG)) {
				final int innerStart = i + OPEN_STRONG.length();
				final int close = s.indexOf(CLOSE_STRONG, innerStart);
				if (close < 0) {
					throw new MalformedMarkup();
				}
				final String inner = s.substring(innerStart, close);
				if (inner.indexOf('<') >= 0) {
					throw new MalformedMarkup();
				}
				out.add(new Segment(inner, false, true));
				i = close + CLOSE_STRONG.length();
				continue;
			}
			// A closing tag with no matching opening tag fails the whole message instead of being
			// skipped like other tags.
			if (startsWith(s, i, CLOSE_A) || startsWith(s, i, CLOSE_STRONG)) {
				throw new MalformedMarkup();
			}
			if (s.charAt(i) == '<') {
				if (i + 1 < n && s.charAt(i + 1) == '/') {
					final int gt = s.indexOf('>', i);
					if (gt < 0) {
						throw new MalformedMarkup();
					}
					i = gt + 1;
					continue;
				}
				final int gt = s.indexOf('>', i);
				if (gt < 0) {
					throw new MalformedMarkup();
				}
				i = gt + 1;
				continue;
			}
			// The search starts at i + 1 because the character at i is known not to be '<'; every
			// plain run has at least one character.
			int nextLt = s.indexOf('<', i + 1);
			final int end = nextLt < 0 ? n : nextLt;
			if (end > i) {
				out.add(new Segment(s.substring(i, end), false, false));
			}
			i = end;
		}
	}

	private static boolean startsWith(final String s, final int i, final String prefix) {
		return s.regionMatches(i, prefix, 0, prefix.length());
	}

	/**
	 * {@code message} with the first occurrence of {@code linkPhrase} turned into a link segment; the
	 * whole message stays plain text when the phrase is unset or not found.
	 */
	public static ParsedMessage legacyLinkPhrase(final String message, final String linkPhrase) {
		final String msg = message != null ? message : "";
		final List<Segment> segments = new ArrayList<>();
		if (linkPhrase == null || linkPhrase.isEmpty()) {
			segments.add(new Segment(msg, false, false));
			return new ParsedMessage(msg, segments);
		}
		final int st = msg.indexOf(linkPhrase);
		if (st < 0) {
			segments.add(new Segment(msg, false, false));
			return new ParsedMessage(msg, segments);
		}
		if (st > 0) {
			segments.add(new Segment(msg.substring(0, st), false, false));
		}
		segments.add(new Segment(linkPhrase, true, false));
		if (st + linkPhrase.length() < msg.length()) {
			segments.add(new Segment(msg.substring(st + linkPhrase.length()), false, false));
		}
		final StringBuilder flat = new StringBuilder();
		for (final Segment s : segments) {
			flat.append(s.text);
		}
		return new ParsedMessage(flat.toString(), segments);
	}

	private static final class MalformedMarkup extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
