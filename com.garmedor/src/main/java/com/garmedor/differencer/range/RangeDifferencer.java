package com.garmedor.differencer.range;

import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.internal.EugeneMyersDifferencer;
import com.garmedor.internal.SuboptimalDifferencer;
import com.garmedor.script.Delta.Kind;
import com.garmedor.script.Role;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Finds the differences between two (REF, ONE) or three (REF, ONE, TWO) sequences of ranges, and
 * gives each difference its kind per relation: ADDED where only the second side of the relation
 * has ranges, DELETED where only the first has, CHANGED where both have but differ, SAME where they
 * are equal. Lines are compared with the Myers differencer, optimal or not as the preference says;
 * characters inside a line range with the faster LCS unless the optimal differencer is chosen.
 */
public final class RangeDifferencer {

	/** What the compared ranges are. */
	public enum Target {
		CHARS,
		LINES
	}

	public static final RangeDiff[] EMPTY_RESULT = new RangeDiff[0];

	/** Read once at construction, so later preference changes do not affect this instance. */
	private final boolean optimal;

	public RangeDifferencer(IPreferenceStore prefs) {
		this.optimal = prefs.getBoolean(PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString());
	}

	/**
	 * Returns the differences and the unchanged ranges between them, which together cover every
	 * input from start to end in order.
	 *
	 * @param pm may be <code>null</code>
	 * @param compars the comparators by role; without (or with a <code>null</code>) TWO the
	 *     comparison is two-way
	 */
	public RangeDiff[] findAllDeltas(IProgressMonitor pm, Map<Role, ? extends IRangeComparator> compars, Target target) {
		RangeDiff[] deltas = findTrueDeltas(pm, compars, target);
		boolean threeWay = compars.get(Role.TWO) != null;
		List<RangeDiff> result = new ArrayList<RangeDiff>(2 * deltas.length + 1);
		int[] pos = new int[3];
		for (RangeDiff delta : deltas) {
			addSame(result, threeWay, pos, delta.start0(), delta.start1(), delta.start2());
			result.add(delta);
			pos[0] = delta.end0();
			pos[1] = delta.end1();
			pos[2] = delta.end2();
		}
		addSame(result, threeWay, pos, compars.get(Role.REF).getRangeCount(),
				compars.get(Role.ONE).getRangeCount(), threeWay ? compars.get(Role.TWO).getRangeCount() : 0);
		return result.toArray(EMPTY_RESULT);
	}

	/**
	 * Returns only the differences, ordered by position.
	 *
	 * @param pm may be <code>null</code>
	 * @param compars the comparators by role; without (or with a <code>null</code>) TWO the
	 *     comparison is two-way
	 */
	public RangeDiff[] findTrueDeltas(IProgressMonitor pm, Map<Role, ? extends IRangeComparator> compars, Target target) {
		IRangeComparator ref = compars.get(Role.REF);
		IRangeComparator one = compars.get(Role.ONE);
		IRangeComparator two = compars.get(Role.TWO);
		if (two == null) {
			RangeDiff[] diffs = findDiffs(pm, ref, one, target);
			for (int i = 0; i < diffs.length; i++) {
				RangeDiff d = diffs[i];
				diffs[i] = new RangeDiff(kindOf(d.length0(), d.length1()), d.start1(), d.length1(), d.start0(), d.length0());
			}
			return diffs;
		}
		RangeDiff[] refOne = findDiffs(pm, ref, one, target);
		if (pm != null && pm.isCanceled()) {
			return EMPTY_RESULT;
		}
		RangeDiff[] refTwo = findDiffs(pm, ref, two, target);
		if (pm != null && pm.isCanceled()) {
			return EMPTY_RESULT;
		}
		return merge(refOne, refTwo, one, two);
	}

	/** Returns the 2-way differences of b against a; a is in the 0 slot, b in the 1 slot. */
	private RangeDiff[] findDiffs(IProgressMonitor pm, IRangeComparator a, IRangeComparator b, Target target) {
		if (target == Target.CHARS && !optimal) {
			return SuboptimalDifferencer.findDiffs(pm, a, b, false);
		}
		return EugeneMyersDifferencer.findDiffs(pm, a, b, optimal);
	}

	/**
	 * Joins the REF/ONE and REF/TWO differences into 3-way differences: the REF ranges of the
	 * differences that overlap or touch become one change, and ONE and TWO are mapped onto it.
	 */
	private static RangeDiff[] merge(RangeDiff[] refOne, RangeDiff[] refTwo, IRangeComparator one, IRangeComparator two) {
		List<RangeDiff> result = new ArrayList<RangeDiff>();
		int i = 0;
		int j = 0;
		// Ends of the last change, to map REF positions on a side with no change of its own.
		int lastRef = 0, lastOne = 0, lastTwo = 0;
		while (i < refOne.length || j < refTwo.length) {
			int startRef;
			if (j >= refTwo.length || (i < refOne.length && refOne[i].start0() <= refTwo[j].start0())) {
				startRef = refOne[i].start0();
			} else {
				startRef = refTwo[j].start0();
			}
			int endRef = startRef;
			int iFirst = i;
			int jFirst = j;
			// Takes every difference that begins within the group; an empty REF range that sits at
			// the group's end joins too, so an insertion next to a change is one change.
			boolean grown = true;
			while (grown) {
				grown = false;
				while (i < refOne.length && refOne[i].start0() <= endRef) {
					endRef = Math.max(endRef, refOne[i].end0());
					i++;
					grown = true;
				}
				while (j < refTwo.length && refTwo[j].start0() <= endRef) {
					endRef = Math.max(endRef, refTwo[j].end0());
					j++;
					grown = true;
				}
			}
			int startOne, endOne, startTwo, endTwo;
			if (i > iFirst) {
				startOne = startRef - refOne[iFirst].start0() + refOne[iFirst].start1();
				endOne = endRef - refOne[i - 1].end0() + refOne[i - 1].end1();
			} else {
				startOne = startRef - lastRef + lastOne;
				endOne = endRef - lastRef + lastOne;
			}
			if (j > jFirst) {
				startTwo = startRef - refTwo[jFirst].start0() + refTwo[jFirst].start1();
				endTwo = endRef - refTwo[j - 1].end0() + refTwo[j - 1].end1();
			} else {
				startTwo = startRef - lastRef + lastTwo;
				endTwo = endRef - lastRef + lastTwo;
			}
			int lengthRef = endRef - startRef;
			int lengthOne = endOne - startOne;
			int lengthTwo = endTwo - startTwo;
			Map<Relation, Kind> kinds = new EnumMap<Relation, Kind>(Relation.class);
			kinds.put(Relation.REF_ONE, i > iFirst ? kindOf(lengthRef, lengthOne) : Kind.SAME);
			kinds.put(Relation.REF_TWO, j > jFirst ? kindOf(lengthRef, lengthTwo) : Kind.SAME);
			boolean oneTwoSame = rangesMatch(one, startOne, lengthOne, two, startTwo, lengthTwo);
			// a change on one side only gives the pair that side's kind, as the folder differencer does
			Kind oneSide = kinds.get(Relation.REF_ONE) == Kind.SAME ? kinds.get(Relation.REF_TWO)
					: kinds.get(Relation.REF_TWO) == Kind.SAME ? kinds.get(Relation.REF_ONE) : kindOf(lengthOne, lengthTwo);
			kinds.put(Relation.ONE_TWO, oneTwoSame ? Kind.SAME : oneSide);
			result.add(new RangeDiff(kinds, startTwo, lengthTwo, startOne, lengthOne, startRef, lengthRef));
			lastRef = endRef;
			lastOne = endOne;
			lastTwo = endTwo;
		}
		return result.toArray(EMPTY_RESULT);
	}

	private static void addSame(List<RangeDiff> result, boolean threeWay, int[] pos, int end0, int end1, int end2) {
		int length0 = end0 - pos[0];
		int length1 = end1 - pos[1];
		int length2 = end2 - pos[2];
		if (Math.max(length0, Math.max(length1, length2)) <= 0) {
			return;
		}
		if (threeWay) {
			Map<Relation, Kind> kinds = new EnumMap<Relation, Kind>(Relation.class);
			kinds.put(Relation.REF_ONE, Kind.SAME);
			kinds.put(Relation.REF_TWO, Kind.SAME);
			kinds.put(Relation.ONE_TWO, Kind.SAME);
			result.add(new RangeDiff(kinds, pos[2], length2, pos[1], length1, pos[0], length0));
		} else {
			result.add(new RangeDiff(Kind.SAME, pos[1], length1, pos[0], length0));
		}
	}

	/** The kind of a difference whose first side has length0 ranges and second side length1. */
	private static Kind kindOf(int length0, int length1) {
		if (length0 == 0) {
			return length1 == 0 ? Kind.SAME : Kind.ADDED;
		}
		return length1 == 0 ? Kind.DELETED : Kind.CHANGED;
	}

	private static boolean rangesMatch(IRangeComparator a, int startA, int lengthA, IRangeComparator b, int startB, int lengthB) {
		if (lengthA != lengthB) {
			return false;
		}
		for (int k = 0; k < lengthA; k++) {
			if (!a.rangesEqual(startA + k, b, startB + k)) {
				return false;
			}
		}
		return true;
	}
}
