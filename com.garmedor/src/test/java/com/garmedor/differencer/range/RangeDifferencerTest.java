/*
 * Tests RangeDifferencer on line and character comparators. Tests cover two-way changes, additions
 * and deletions, a case where the forward and backward searches meet, and three-way conflicts
 * against one-sided and identical changes. A last group runs RangeDifferencerJob on documents with
 * case and whitespace settings. Ranges are checked as start and length per role, where a zero
 * length marks the side without content.
 */
package com.garmedor.differencer.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.ITextFilter;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;
import com.garmedor.text.CharSequenceCharComparator;
import com.garmedor.text.DocumentLineComparator;
import com.garmedor.text.Filters;
import com.garmedor.text.TextFilter;

import java.io.StringReader;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.junit.jupiter.api.Test;

class RangeDifferencerTest {

	/**
	 * Builds line comparators without filters for REF and ONE, plus TWO only when a third text is
	 * given, which turns the comparison into a three-way one.
	 */
	private static Map<Role, IRangeComparator> lines(String ref, String one, String two) {
		Map<Role, IRangeComparator> compars = new EnumMap<>(Role.class);
		List<ITextFilter> none = Collections.emptyList();
		compars.put(Role.REF, new DocumentLineComparator(new StringReader(ref), none, false));
		compars.put(Role.ONE, new DocumentLineComparator(new StringReader(one), none, false));
		if (two != null) {
			compars.put(Role.TWO, new DocumentLineComparator(new StringReader(two), none, false));
		}
		return compars;
	}

	private static void assertRange(RangeDiff d, Role role, int start, int length) {
		assertEquals(start, d.start(role), role + " start of " + d);
		assertEquals(length, d.length(role), role + " length of " + d);
	}

	@Test
	void twoWayFindsChangedAddedAndDeletedLines() {
		RangeDifferencer differencer = new RangeDifferencer(new PreferenceStore());
		// REF a,b,c,d,f against ONE a,B,c,e,d: b to B is CHANGED at 1 on both sides; e is ADDED at
		// ONE 3 and sits at REF 3 with length 0; f is DELETED at REF 4 and sits at ONE 5, after
		// the last line, with length 0.
		RangeDiff[] deltas = differencer.findTrueDeltas(null,
				lines("a\nb\nc\nd\nf\n", "a\nB\nc\ne\nd\n", null), RangeDifferencer.Target.LINES);

		assertEquals(3, deltas.length);
		assertEquals(Kind.CHANGED, deltas[0].getKind(Relation.REF_ONE));
		assertRange(deltas[0], Role.REF, 1, 1);
		assertRange(deltas[0], Role.ONE, 1, 1);
		assertEquals(Kind.ADDED, deltas[1].getKind(Relation.REF_ONE));
		assertRange(deltas[1], Role.REF, 3, 0);
		assertRange(deltas[1], Role.ONE, 3, 1);
		assertEquals(Kind.DELETED, deltas[2].getKind(Relation.REF_ONE));
		assertRange(deltas[2], Role.REF, 4, 1);
		assertRange(deltas[2], Role.ONE, 5, 0);
	}

	@Test
	void twoWayKeepsAChangeWhereTheForwardPathMeetsTheBackwardOne() {
		// the meeting snake started at the backward point, so the second "b" was paired with an "a"
		RangeDifferencer differencer = new RangeDifferencer(new PreferenceStore());
		// The expected alignment keeps a, b, b: the lines c,b,a,a at ONE 1..4 are ADDED, and the
		// trailing c at REF 3 is DELETED.
		RangeDiff[] deltas = differencer.findTrueDeltas(null,
				lines("a\nb\nb\nc\n", "a\nc\nb\na\na\nb\nb\n", null), RangeDifferencer.Target.LINES);

		assertEquals(2, deltas.length);
		assertEquals(Kind.ADDED, deltas[0].getKind(Relation.REF_ONE));
		assertRange(deltas[0], Role.ONE, 1, 4);
		assertEquals(Kind.DELETED, deltas[1].getKind(Relation.REF_ONE));
		assertRange(deltas[1], Role.REF, 3, 1);
	}

	@Test
	void threeWayTellsConflictFromOneSidedChange() {
		RangeDifferencer differencer = new RangeDifferencer(new PreferenceStore());
		RangeDiff[] deltas = differencer.findTrueDeltas(null,
				lines("a\nb\nc\nd\ne\n", "a\nB\nc\nd\nX\n", "a\nb\nc\nd\nY\n"),
				RangeDifferencer.Target.LINES);

		assertEquals(2, deltas.length);
		RangeDiff oneSided = deltas[0];
		assertEquals(Kind.CHANGED, oneSided.getKind(Relation.REF_ONE));
		assertEquals(Kind.SAME, oneSided.getKind(Relation.REF_TWO));
		assertFalse(oneSided.isConflict());
		assertRange(oneSided, Role.TWO, 1, 1);

		RangeDiff conflict = deltas[1];
		assertTrue(conflict.isConflict());
		assertFalse(conflict.isPseudoConflict());
		assertRange(conflict, Role.REF, 4, 1);
		assertRange(conflict, Role.ONE, 4, 1);
		assertRange(conflict, Role.TWO, 4, 1);
	}

	@Test
	void sameChangeOnBothSidesIsPseudoConflict() {
		RangeDifferencer differencer = new RangeDifferencer(new PreferenceStore());
		// Both sides turn b into Z, so the single delta counts as a pseudo conflict and not as a
		// conflict.
		RangeDiff[] deltas = differencer.findTrueDeltas(null,
				lines("a\nb\n", "a\nZ\n", "a\nZ\n"), RangeDifferencer.Target.LINES);

		assertEquals(1, deltas.length);
		assertTrue(deltas[0].isPseudoConflict());
		assertFalse(deltas[0].isConflict());
	}

	@Test
	void charsTargetFindsInlineInsertion() {
		RangeDifferencer differencer = new RangeDifferencer(new PreferenceStore());
		Map<Role, IRangeComparator> compars = new EnumMap<>(Role.class);
		// "there " (six characters, space included) is inserted at index 6, so REF has an empty
		// range at 6 and ONE has the range 6..11.
		compars.put(Role.REF, new CharSequenceCharComparator("hello world"));
		compars.put(Role.ONE, new CharSequenceCharComparator("hello there world"));
		RangeDiff[] deltas = differencer.findTrueDeltas(null, compars, RangeDifferencer.Target.CHARS);

		assertEquals(1, deltas.length);
		assertEquals(Kind.ADDED, deltas[0].getKind(Relation.REF_ONE));
		assertRange(deltas[0], Role.REF, 6, 0);
		assertRange(deltas[0], Role.ONE, 6, 6);
	}

	/** Runs the job as the text model does and returns the kinds of its deltas. */
	private static long changedCount(boolean ignoreCase, boolean ignoreWhitespace) {
		Map<Role, IDocument> docs = new EnumMap<>(Role.class);
		docs.put(Role.REF, new Document("Hello World\nsame\n"));
		docs.put(Role.ONE, new Document("hello   world\nsame\n"));
		PreferenceStore prefs = new PreferenceStore();
		// Case handling comes from the preference store, whitespace from the filter; inline deltas
		// are off so only line-level deltas are counted.
		prefs.setValue(PrefKey.C_IGNORE_CHAR_CASE.toString(), ignoreCase);
		prefs.setValue(PrefKey.T_DO_INLINE_DELTAS.toString(), false);
		List<IFilter> filters = List.of(new TextFilter("[ \\t]*", TextFilter.Target.CHARS,
				ignoreWhitespace, "whitespace", null));
		RangeDifferencerJob job = new RangeDifferencerJob(docs, null, false, prefs,
				new Filters(filters, DocType.TEXT));
		job.run();
		DiffRange[] deltas = job.getDeltas();
		// Deltas include SAME ranges as well, so the count keeps only the non-same ones.
		assertTrue(deltas.length > 0);
		return java.util.Arrays.stream(deltas).filter(d -> !d.isSame()).count();
	}

	@Test
	void ignoreCaseAndWhitespaceFromSettingsHideTheDifference() {
		// "Hello World" against "hello   world" differs in both case and spacing, so only ignoring
		// both hides the change.
		assertEquals(1, changedCount(false, false));
		assertEquals(1, changedCount(true, false));
		assertEquals(1, changedCount(false, true));
		assertEquals(0, changedCount(true, true));
	}
}
