/*
 * An immutable delta that stores a start and length for up to three sides; the role switches map
 * suffix 0 to REF, 1 to ONE and 2 to TWO. The five-argument constructor uses the REF_ONE relation
 * and sets the TWO side to zero. Each end is start plus length.
 */
package com.garmedor.differencer.range;

import com.garmedor.Delta;
import com.garmedor.Relation;
import com.garmedor.script.Role;

import java.util.Map;

public class RangeDiff extends Delta {

	public static RangeDiff[] EMPTY_ARRAY = new RangeDiff[0];

	private final int length0;
	private final int length1;
	private final int length2;
	private final int start0;
	private final int start1;
	private final int start2;

	/**
	 * Package-private and all zero, so isDeleted reports true for every role; no kind is passed to
	 * Delta.
	 */
	RangeDiff() {
		this.start2 = 0;
		this.length2 = 0;
		this.start1 = 0;
		this.length1 = 0;
		this.start0 = 0;
		this.length0 = 0;
	}

	public RangeDiff(com.garmedor.script.Delta.Kind kind, int start1, int length1, int start0, int length0) {
		super(Relation.REF_ONE, kind);
		// The checks are Java assertions, so they run only when assertions are enabled. They cover
		// all three starts and the REF length.
		validate(0, 0, start1, length1, start0, length0);
		this.start2 = 0;
		this.length2 = 0;
		this.start1 = start1;
		this.length1 = length1;
		this.start0 = start0;
		this.length0 = length0;
	}

	RangeDiff(Map<Relation, com.garmedor.script.Delta.Kind> kinds, int start2, int length2, int start1, int length1, int start0, int length0) {
		super(kinds);
		validate(start2, length2, start1, length1, start0, length0);
		this.start2 = start2;
		this.length2 = length2;
		this.start1 = start1;
		this.length1 = length1;
		this.start0 = start0;
		this.length0 = length0;
	}

	public RangeDiff(Relation relation, com.garmedor.script.Delta.Kind kind, int start2, int length2, int start1, int length1, int start0, int length0) {
		super(relation, kind);
		validate(start2, length2, start1, length1, start0, length0);
		this.start2 = start2;
		this.length2 = length2;
		this.start1 = start1;
		this.length1 = length1;
		this.start0 = start0;
		this.length0 = length0;
	}

	/**
	 * With start1 4 and length1 3, end(ONE) returns 7.
	 */
	public int end(Role role) {
		switch (role) {
			case ONE:
				return start1 + length1;
			case REF:
				return start0 + length0;
			case TWO:
				return start2 + length2;
			default:
				throw new IllegalStateException();
		}
	}

	public int end0() {
		return start0 + length0;
	}

	public int end1() {
		return start1 + length1;
	}

	public int end2() {
		return start2 + length2;
	}

	public boolean isDeleted(Role role) {
		switch (role) {
			case ONE:
				// A side counts as deleted only when both its start and its length are 0. An empty
				// side at start 5 is not deleted.
				return start1 == 0 && length1 == 0;
			case REF:
				return start0 == 0 && length0 == 0;
			case TWO:
				return start2 == 0 && length2 == 0;
			default:
				throw new IllegalStateException();
		}
	}

	public int length(Role role) {
		switch (role) {
			case ONE:
				return length1;
			case REF:
				return length0;
			case TWO:
				return length2;
			default:
				throw new IllegalStateException();
		}
	}

	public int length0() {
		return length0;
	}

	public int length1() {
		return length1;
	}

	public int length2() {
		return length2;
	}

	/**
	 * In a two-way range the TWO length is 0, so this is the larger of the REF and ONE lengths.
	 */
	public int maxLength() {
		return Math.max(length1, Math.max(length2, length0));
	}

	public int start(Role role) {
		switch (role) {
			case ONE:
				return start1;
			case REF:
				return start0;
			case TWO:
				return start2;
			default:
				// Unlike end, isDeleted and length, an unmatched role here throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("role");
		}
	}

	public int start0() {
		return start0;
	}

	public int start1() {
		return start1;
	}

	public int start2() {
		return start2;
	}

	@Override
	public String toString() {
		return super.toString() + " s0=" + start0 + ", l0=" + length0
			+ ", s1=" + start1 + ", l1=" + length1
			+ ", s2=" + start2 + ", l2=" + length2;
	}

	private void validate(int start2, int length2, int start1, int length1, int start0, int length0) {
		// The asserts check that the starts and the REF length are not negative.
		assert start0 >= 0;
		assert length0 >= 0;
		assert start1 >= 0;
		assert start2 >= 0;
	}
}
