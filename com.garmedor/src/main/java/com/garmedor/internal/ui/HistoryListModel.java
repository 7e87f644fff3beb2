package com.garmedor.internal.ui;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.ToIntFunction;

/**
 * Pure, SWT-free presentation model for the saved-comparison history list:
 * date grouping, needle search, highlighting of the part of the paths that
 * differs between the sides, and truncation when the text doesn't fit the row.
 *
 * <p>
 * <b>Highlighting:</b> the paths are split into segments (separator-inclusive,
 * so {@code /} stays {@code /}). Segments shared at the start and at the end of
 * all paths are plain; the differing middle is marked.
 *
 * <p>
 * <b>Shortening:</b> {@link #fitAll} drops the same number of leading segments
 * from every row ({@code …/b/foo}) until all rows fit, and otherwise falls back
 * to {@link #fit} per row, which ends in a middle-ellipsis of the flat text.
 *
 * <p>
 * Display-width measurement is injected as a {@code ToIntFunction<String>}, so
 * this class works without SWT.
 */
public final class HistoryListModel {

	public static final String ELLIPSIS = "\u2026";
	public static final String ARROW = " \u2194 ";

	/** Recency bucket, in display order. */
	public enum Group {
		TODAY("Today"), YESTERDAY("Yesterday"), EARLIER("Earlier");

		private final String label;

		Group(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}
	}

	/**
	 * A run of display text. {@code differs} marks the path middle that isn't
	 * shared by all paths — the part worth highlighting. Pieces created by
	 * truncation carry {@code differs=false}.
	 */
	public static final class Piece {
		public final String text;
		public final boolean differs;

		public Piece(String text, boolean differs) {
			this.text = text;
			this.differs = differs;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Piece p && p.text.equals(text) && p.differs == differs;
		}

		@Override
		public int hashCode() {
			return Objects.hash(text, differs);
		}

		@Override
		public String toString() {
			return differs ? "[" + text + "]" : text;
		}
	}

	/** Everything the row model needs about one saved comparison. */
	public static final class Source {
		public final String name; // empty → derived from paths
		public final List<String> paths;
		public final boolean favorite;
		public final long lastOpened; // epoch millis; ordering + grouping
		public final Object data; // opaque payload for the view

		public Source(String name, List<String> paths, boolean favorite, long lastOpened, Object data) {
			this.name = name == null ? "" : name;
			this.paths = Collections.unmodifiableList(new ArrayList<>(paths));
			this.favorite = favorite;
			this.lastOpened = lastOpened;
			this.data = data;
		}
	}

	/**
	 * Pre-rendered data for one row: the {@link #pieces} per path plus the
	 * untruncated title.
	 */
	public static final class Row {
		public final Source source;
		public final Group group;
		public final String title;
		public final List<List<Piece>> pieces;

		Row(Source source, Group group, String title, List<List<Piece>> pieces) {
			this.source = source;
			this.group = group;
			this.title = title;
			this.pieces = pieces;
		}
	}

	private HistoryListModel() {
	}

	/**
	 * Orders sources newest-first and pre-renders each row's full piece model.
	 */
	public static List<Row> rows(List<Source> sources, LocalDate today, ZoneId zone) {
		List<Source> sorted = new ArrayList<>(sources);
		sorted.sort((a, b) -> Long.compare(b.lastOpened, a.lastOpened));
		List<Row> rows = new ArrayList<>(sorted.size());
		for (Source s : sorted) {
			rows.add(new Row(s, groupOf(s.lastOpened, today, zone), title(s), pieces(s.paths)));
		}
		return rows;
	}

	/**
	 * Does this source match a needle filter? Case-insensitive AND across
	 * whitespace-separated tokens; each token must appear in the name or some
	 * path. An empty/blank filter matches everything.
	 */
	public static boolean matches(Source s, String filter) {
		if (filter == null || filter.isBlank()) {
			return true;
		}
		StringBuilder hay = new StringBuilder(s.name.toLowerCase(Locale.ROOT));
		for (String p : s.paths) {
			hay.append('\n').append(p.toLowerCase(Locale.ROOT));
		}
		for (String token : filter.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
			if (hay.indexOf(token) < 0) {
				return false;
			}
		}
		return true;
	}

	public static Group groupOf(long epochMillis, LocalDate today, ZoneId zone) {
		LocalDate d = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate();
		if (!d.isBefore(today)) {
			return Group.TODAY; // a future timestamp still reads "Today"
		}
		if (d.equals(today.minusDays(1))) {
			return Group.YESTERDAY;
		}
		return Group.EARLIER;
	}

	/** The row's primary text: the saved name, else the path-derived fallback. */
	public static String title(Source s) {
		if (!s.name.isEmpty()) {
			return s.name;
		}
		List<String> names = new ArrayList<>();
		for (String p : s.paths) {
			names.add(lastSegment(p));
		}
		boolean same = true;
		for (String n : names) {
			same &= n.equals(names.get(0));
		}
		if (names.isEmpty()) {
			return "";
		}
		return same ? names.get(0) : String.join(ARROW, names);
	}

	/**
	 * Splits each path into pieces, marking the segments that differ between the
	 * paths.
	 *
	 * <p>
	 * A path is split into segments, each keeping its trailing separator
	 * ({@code /foo/bar} → {@code ["/", "foo/", "bar"]}), so joining reproduces the
	 * path exactly. Segments shared at the start and at the end of all paths are
	 * emitted as plain text; the middle in between is emitted as highlighted
	 * ({@code differs=true}) pieces, with their trailing separators rendered plain.
	 * When all paths are identical, nothing is highlighted.
	 */
	public static List<List<Piece>> pieces(List<String> rowPaths) {
		// Split each path into separator-inclusive segments.
		List<String[]> split = new ArrayList<>();
		for (String p : rowPaths) {
			split.add(segments(p));
		}
		// Shared head and tail can only span the shortest path; no paths gives 0 and nothing is
		// highlighted.
		int common = split.stream().mapToInt(seg -> seg.length).min().orElse(0);
		// Shared leading segments.
		int head = 0;
		while (head < common && allEqualAt(split, head, false)) {
			head++;
		}
		// Shared trailing segments, never overlapping the shared head.
		int tail = 0;
		// The tail is limited to common - head, so a segment counted in the shared head is never
		// counted again from the end.
		while (tail < common - head && allEqualAt(split, tail, true)) {
			tail++;
		}
		// Paths count as identical only when all segments match and all lengths are equal; a path
		// that is a prefix of a longer one still gets a middle.
		boolean identical = head == common && split.stream().allMatch(seg -> seg.length == common);
		List<List<Piece>> out = new ArrayList<>();
		for (String[] segs : split) {
			List<Piece> pieces = new ArrayList<>();
			StringBuilder plain = new StringBuilder();
			for (int i = 0; i < segs.length; i++) {
				// The middle is [head, length - tail) for each path, so paths of different lengths
				// mark middles of different sizes.
				boolean differs = !identical && i >= head && i < segs.length - tail;
				String raw = segs[i];
				if (!differs) {
					plain.append(raw);
					continue;
				}
				// Middle segment: flush plain text, then emit it as highlighted — minus
				// its trailing separator (if any), which is rendered plain.
				if (plain.length() > 0) {
					pieces.add(new Piece(plain.toString(), false));
					plain = new StringBuilder();
				}
				String bare = stripSeparator(raw);
				pieces.add(new Piece(bare, true));
				if (bare.length() < raw.length()) {
					// The trailing separator is moved into the plain buffer, so it joins with the
					// next plain segment and joining the pieces still reproduces the path.
					plain.append(raw.charAt(raw.length() - 1));
				}
			}
			if (plain.length() > 0) {
				pieces.add(new Piece(plain.toString(), false));
			}
			out.add(pieces);
		}
		return out;
	}

	/**
	 * Measure-driven truncation of one path. Returns the pieces unchanged when
	 * they fit. Otherwise tries dropping leading path segments from a plain first
	 * piece; as a last resort middle-truncates the flat text.
	 */
	public static List<Piece> fit(List<Piece> pieces, int availableWidth, ToIntFunction<String> measureWidth) {
		if (measureWidth.applyAsInt(text(pieces)) <= availableWidth) {
			return pieces;
		}
		// Drop leading segments from a plain first piece: …/lib/entropy.jar, then
		// …/entropy.jar.
		if (!pieces.isEmpty() && !pieces.get(0).differs) {
			String head0 = pieces.get(0).text;
			List<Integer> cuts = new ArrayList<>();
			// Cut points are the positions just after each separator; a separator at the last
			// index gives no cut.
			for (int i = 1; i < head0.length(); i++) {
				char c = head0.charAt(i - 1);
				if (c == '/' || c == '\\') {
					cuts.add(i);
				}
			}
			for (int cut : cuts) {
				List<Piece> dropped = new ArrayList<>(pieces);
				// substring(cut - 1) keeps the separator, so "a/lib/x.jar" first becomes
				// "…/lib/x.jar", and the shortest form is tried last.
				dropped.set(0, new Piece(ELLIPSIS + head0.substring(cut - 1), false));
				if (measureWidth.applyAsInt(text(dropped)) <= availableWidth) {
					return dropped;
				}
			}
		}
		// Last resort: middle-truncate the flat text (loses any highlighting).
		return Collections.singletonList(new Piece(truncateMiddle(text(pieces), availableWidth, measureWidth), false));
	}

	/**
	 * Shortens a whole row group <em>consistently</em>: drops the same number of
	 * leading path segments from every row till <em>all</em> fit, and only then
	 * falls back to a per-row {@link #fit}. Returns the (possibly shortened)
	 * pieces for each input row, in order.
	 */
	public static List<List<Piece>> fitAll(List<List<Piece>> rows, int width, ToIntFunction<String> measure) {
		boolean allFit = true;
		for (List<Piece> r : rows) {
			allFit &= measure.applyAsInt(text(r)) <= width;
		}
		if (allFit) {
			return rows;
		}
		// maxK comes from the row with the most droppable segments; shorter rows stay as they are
		// once their k is used up.
		int maxK = rows.stream().mapToInt(HistoryListModel::leadingSegments).max().orElse(0);
		// Each k is tried in turn, so the first depth that fits every row keeps as much leading
		// text as possible.
		for (int k = 1; k <= maxK; k++) {
			List<List<Piece>> cand = new ArrayList<>();
			boolean ok = true;
			for (List<Piece> r : rows) {
				List<Piece> s = dropLeading(r, k);
				cand.add(s);
				ok &= measure.applyAsInt(text(s)) <= width;
			}
			if (ok) {
				return cand; // uniform depth: same number of segments dropped everywhere
			}
		}
		List<List<Piece>> out = new ArrayList<>();
		for (List<Piece> r : rows) {
			out.add(fit(r, width, measure)); // per-row fallback: rows may differ
		}
		return out;
	}

	/**
	 * How many leading path segments this row's pieces can drop: the separators
	 * in a plain first piece, not counting one at its very end.
	 */
	private static int leadingSegments(List<Piece> pieces) {
		if (pieces.isEmpty() || pieces.get(0).differs) {
			return 0;
		}
		String h = pieces.get(0).text;
		int n = 0;
		// Stopping at length - 1 leaves out a separator at the very end, matching fit's cut
		// points.
		for (int i = 0; i < h.length() - 1; i++) {
			char c = h.charAt(i);
			if (c == '/' || c == '\\') {
				n++;
			}
		}
		return n;
	}

	/** Replaces the first {@code k} leading segments of a plain first piece with an {@code …}. */
	private static List<Piece> dropLeading(List<Piece> pieces, int k) {
		if (pieces.isEmpty() || pieces.get(0).differs) {
			return pieces;
		}
		String h = pieces.get(0).text;
		int seen = 0;
		int boundary = h.startsWith("/") || h.startsWith("\\") ? k + 1 : k;
		for (int i = 0; i < h.length() - 1; i++) {
			char c = h.charAt(i);
			if (c == '/' || c == '\\') {
				seen++;
				// The (k+1)th separator is the boundary when the text starts with one, else the kth,
				// so k = 1 turns "/a/b/c" and "a/b/c" into "…/b/c".
				if (seen == boundary) {
					List<Piece> r = new ArrayList<>(pieces);
					r.set(0, new Piece(ELLIPSIS + h.substring(i), false));
					return r;
				}
			}
		}
		// With too few separators the row is returned unchanged, so it may still be too wide for
		// the caller's width.
		return pieces;
	}

	/** Middle-ellipsized {@code s} so its measured width is {@code <=} width. */
	public static String truncateMiddle(String s, int availableWidth, ToIntFunction<String> measureWidth) {
		if (measureWidth.applyAsInt(s) <= availableWidth) {
			return s;
		}
		for (int keep = s.length() - 1; keep >= 1; keep--) {
			// Odd keeps favour the head by one char, e.g. keep 5 gives 3 chars before the ellipsis
			// and 2 after.
			int head = (keep + 1) / 2;
			int tail = keep - head;
			String t = s.substring(0, head) + ELLIPSIS + s.substring(s.length() - tail);
			if (measureWidth.applyAsInt(t) <= availableWidth) {
				return t;
			}
		}
		// If nothing fits, even the ellipsis alone may be wider than the available width.
		return ELLIPSIS;
	}

	/**
	 * End-ellipsized {@code s} so its measured width is {@code <=} width — keeps the
	 * head, truncates the tail ({@code path/to/entro…}). Returns {@code s}
	 * unchanged when it already fits.
	 */
	public static String truncateEnd(String s, int availableWidth, ToIntFunction<String> measureWidth) {
		if (measureWidth.applyAsInt(s) <= availableWidth) {
			return s;
		}
		for (int keep = s.length() - 1; keep > 0; keep--) {
			// Trailing whitespace is removed before the ellipsis, so "foo bar" never ends in "foo
			// …".
			String t = s.substring(0, keep).stripTrailing() + ELLIPSIS;
			if (measureWidth.applyAsInt(t) <= availableWidth) {
				return t;
			}
		}
		return ELLIPSIS;
	}

	/**
	 * Relative timestamp for the row's meta line: {@code Just now} / {@code N min
	 * ago} / a short clock time today and yesterday, then {@code MMM d} (with year
	 * when it isn't this year). Locale-aware via the formatters.
	 */
	public static String when(long epochMillis, ZonedDateTime now, Locale locale) {
		ZonedDateTime t = Instant.ofEpochMilli(epochMillis).atZone(now.getZone());
		// Whole minutes, truncated; a future timestamp gives a negative value and so reads "Just
		// now".
		long minutes = (now.toInstant().toEpochMilli() - epochMillis) / 60_000;
		Group g = groupOf(epochMillis, now.toLocalDate(), now.getZone());
		if (g == Group.TODAY && minutes < 1) {
			return "Just now";
		}
		if (g == Group.TODAY && minutes < 60) {
			return minutes + " min ago";
		}
		if (g != Group.EARLIER) {
			// Today (>= 1h) and Yesterday both read as a short clock time.
			return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(t);
		}
		// Dates in the same calendar year as now leave out the year.
		String pattern = t.getYear() == now.getYear() ? "MMM d" : "MMM d, yyyy";
		return DateTimeFormatter.ofPattern(pattern, locale).format(t);
	}

	/** Replaces a leading {@code home} directory with {@code ~}: {@code /home/user/work} → {@code ~/work}. */
	public static String abbreviateHome(String path, String home) {
		if (home == null || home.isEmpty() || path == null) {
			return path;
		}
		// Only one trailing "/" is removed from home; a backslash is not handled.
		String h = home.endsWith("/") ? home.substring(0, home.length() - 1) : home;
		if (path.equals(h)) {
			return "~";
		}
		// Matching home + "/" keeps "/home/user2" from being shortened by home "/home/user".
		if (path.startsWith(h + "/")) {
			return "~" + path.substring(h.length());
		}
		return path;
	}

	/** The flat text of a piece list — for measurement. */
	public static String text(List<Piece> pieces) {
		StringBuilder sb = new StringBuilder();
		for (Piece p : pieces) {
			sb.append(p.text);
		}
		return sb.toString();
	}

	/** Last path segment, tolerant of a trailing separator and either separator. */
	static String lastSegment(String path) {
		String p = path;
		// A lone "/" is kept, so a root path names itself instead of becoming empty.
		while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
			p = p.substring(0, p.length() - 1);
		}
		int ix = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
		// When the only separator is the last char, e.g. "\\", the whole string is returned.
		return ix < 0 || ix >= p.length() - 1 ? p : p.substring(ix + 1);
	}

	/**
	 * Splits a path into segments keeping separators attached to the preceding
	 * segment.
	 */
	static String[] segments(String path) {
		List<String> segs = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '/' || c == '\\') {
				segs.add(path.substring(start, i + 1));
				start = i + 1;
			}
		}
		// A path ending with a separator gives no empty last segment; an empty path gives no
		// segments at all.
		if (start < path.length()) {
			segs.add(path.substring(start));
		}
		return segs.toArray(new String[0]);
	}

	private static boolean allEqualAt(List<String[]> split, int ix, boolean fromEnd) {
		String first = null;
		for (String[] segs : split) {
			String s = fromEnd ? segs[segs.length - 1 - ix] : segs[ix];
			// Segments are compared without their separator, so "foo/" at the end of one path
			// matches a bare "foo" in another, and "/" matches "\\" as well.
			String norm = stripSeparator(s);
			if (first == null) {
				first = norm;
			} else if (!first.equals(norm)) {
				return false;
			}
		}
		return true;
	}

	/** Drops only the final separator char; a lone {@code /} component is kept. */
	private static String stripSeparator(String seg) {
		return seg.length() > 1 && (seg.endsWith("/") || seg.endsWith("\\"))
				? seg.substring(0, seg.length() - 1) : seg;
	}
}
