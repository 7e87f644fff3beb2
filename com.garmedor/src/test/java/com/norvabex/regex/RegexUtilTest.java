/*
 * Checks that shell-style wildcard expressions converted by RegexUtil match paths as expected. In
 * path mode a name may sit at any directory depth, a single wildcard stays inside one segment and
 * regex characters are literal. Path-separator lists become sub-expressions, and DualPattern pairs
 * two names only when their wildcard parts agree.
 */
package com.norvabex.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.norvabex.StringUtil;

class RegexUtilTest {

	/**
	 * Pattern.matches needs the whole path to match, so "*.c" accepting "src/main/a.c" shows the
	 * converted regex admits leading directories.
	 */
	private static boolean pathMatches(String shellExp, String path) {
		return Pattern.matches(RegexUtil.shell2regex(shellExp, RegexUtil.PATH), path);
	}

	@Test
	void defaultFilterExpressionsMatchPathsAtAnyDepth() {
		String files = StringUtil.join(new String[] { "*.c", "*.h" }, RegexUtil.SUB_EXPRESSION_SEPARATOR);
		assertTrue(pathMatches(files, "src/main/a.c"));
		assertTrue(pathMatches(files, "b.h"));
		assertFalse(pathMatches(files, "src/a.cpp"));
		assertTrue(pathMatches("CVS", "a/b/CVS"));
		// "a/CVSX" fails because the last segment must equal CVS exactly, not just start with it.
		assertFalse(pathMatches("CVS", "a/CVSX"));
	}

	@Test
	void wildcardsStayInOneSegmentUnlessDoubled() {
		// A single * cannot cross the "a/" separator, while ** in the next line can.
		assertFalse(pathMatches("src/*.java", "src/a/B.java"));
		assertTrue(pathMatches("src/**.java", "src/a/B.java"));
		assertTrue(pathMatches("a?c", "x/abc"));
		assertTrue(pathMatches("a+b.(x)", "a+b.(x)"), "regex characters are literal");
	}

	@Test
	void upgradeTurnsPathSeparatorsIntoSubExpressions() {
		// The expected text uses ';' whatever File.pathSeparator is on the running platform.
		assertEquals("*.c;*.h", RegexUtil.upgradeShellex("*.c" + File.pathSeparator + "*.h"));
	}

	@Test
	void dualPatternAlignsNamesWhoseWildcardsAgree() {
		DualPattern p = DualPattern.compile(RegexUtil.shell2regexSingle("*.cpp", 1),
				RegexUtil.shell2regexSingle("*.cxx", 3), Pattern.CASE_INSENSITIVE);
		// The wildcard parts "main" and "MAIN" agree only because of CASE_INSENSITIVE.
		assertTrue(p.matches("main.cpp", "MAIN.cxx"));
		assertFalse(p.matches("main.cpp", "util.cxx"));
		assertFalse(p.matches("main.h", "main.cxx"));
		// With flags 0, "x" and "X" differ, so the pair does not match.
		assertFalse(DualPattern.compile("(.*)\\.a", "(.*)\\.b", 0).matches("x.a", "X.b"));
	}
}
