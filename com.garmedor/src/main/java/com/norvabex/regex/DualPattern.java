package com.norvabex.regex;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two patterns that align a pair of names: the first name must match the first pattern, the
 * second name the second pattern, and the groups the two capture must hold the same text, in
 * order, e.g. "(.*)\.cpp" and "(.*)\.cxx" pair "a.cpp" with "a.cxx" but not with "b.cxx".
 */
public final class DualPattern {

	private final Pattern pattern1;
	private final Pattern pattern2;
	private final boolean ignoreCase;

	private DualPattern(Pattern pattern1, Pattern pattern2, int flags) {
		this.pattern1 = pattern1;
		this.pattern2 = pattern2;
		this.ignoreCase = (flags & Pattern.CASE_INSENSITIVE) != 0;
	}

	public static DualPattern compile(String regex1, String regex2, int flags) {
		return new DualPattern(Pattern.compile(regex1, flags), Pattern.compile(regex2, flags), flags);
	}

	public boolean matches(String name1, String name2) {
		final Matcher m1 = pattern1.matcher(name1);
		final Matcher m2 = pattern2.matcher(name2);
		if (!m1.matches() || !m2.matches()) {
			return false;
		}
		final int groups = Math.min(m1.groupCount(), m2.groupCount());
		for (int g = 1; g <= groups; g++) {
			final String s1 = m1.group(g);
			final String s2 = m2.group(g);
			if (s1 == null ? s2 != null
					: ignoreCase ? !s1.toLowerCase(Locale.ROOT).equals(String.valueOf(s2).toLowerCase(Locale.ROOT))
							: !s1.equals(s2)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return pattern1.pattern() + "=" + pattern2.pattern();
	}
}
