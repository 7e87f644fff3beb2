/*
 * Immutable result of comparing one node: a packed type-and-direction value, per-relation diff
 * counts and a three-way text conflict flag, with static helpers that treat a null result as SAME
 * with zero differences.
 */
package com.garmedor;

public final class ComparisonResult {
	/**
	 * All entries are null, so a result built with it reports 0 for every relation.
	 */
	public static final DiffCounts[] NO_DIFF_COUNTS = new DiffCounts[Relation.getCount()];

	public static int getDiffCount(ComparisonResult result, int relation) {
		return (result == null) ? 0 : result.getDiffCount(relation);
	}

	public static int getTypeAndDirection(ComparisonResult result) {
		return (result != null) ? result.typeAndDirection : DiffType.SAME.value();
	}

	public static DiffType getDiffType(ComparisonResult result) {
		return (result != null) ? DiffType.fromValue(result.typeAndDirection) : DiffType.SAME;
	}

	public static boolean hasThreeWayTextConflicts(ComparisonResult result) {
		return (result == null) ? false : result.hasThreeWayTextConflicts();
	}

	public static boolean hasThreeWayTextConflicts(int typeAndDirection, boolean threeWayTextConflictsFlag) {
		// The flag counts only for a DIFFERENT value with both bits of 0xc set and bit 0x10 clear;
		// for example, with 0xc set, adding 0x10 makes the answer false whatever the flag.
		if (DiffType.fromValue(typeAndDirection) == DiffType.DIFFERENT &&
				(typeAndDirection & 0xc) == 12 &&
				(typeAndDirection & 0x10) == 0) {
			return threeWayTextConflictsFlag;
		} else {
			return false;
		}
	}

	private final DiffCounts[] diffCounts;
	private final boolean threeWayTextConflictsFlag;
	public final int typeAndDirection;

	public ComparisonResult(int typeAndDirection, DiffCounts[] diffCounts, boolean hasThreeWayTextConflicts) {
		if (diffCounts.length != Relation.getCount()) {
			throw new IllegalArgumentException("diffCounts");
		}
		this.typeAndDirection = typeAndDirection;
		// Shallow copy: later changes to the caller's array do not reach this result.
		this.diffCounts = (DiffCounts[])diffCounts.clone();
		threeWayTextConflictsFlag = hasThreeWayTextConflicts;
	}

	public int getDiffCount(int relation) {
		Relation.validate(relation);
		DiffCounts diffCounts = this.diffCounts[relation];
		return (diffCounts == null) ? 0 : diffCounts.total;
	}

	public int[] getDiffCounts() {
		int[] activeDiffCounts = new int[Relation.getCount()];
		// Only relations 0 to 2 are filled; any further slot stays 0.
		activeDiffCounts[2] = getDiffCount(2);
		activeDiffCounts[1] = getDiffCount(1);
		activeDiffCounts[0] = getDiffCount(0);
		return activeDiffCounts;
	}

	public DiffCounts getDiffCounts(int relation) {
		Relation.validate(relation);
		return diffCounts[relation];
	}

	public boolean hasThreeWayTextConflicts() {
		return hasThreeWayTextConflicts(typeAndDirection, threeWayTextConflictsFlag);
	}
}
