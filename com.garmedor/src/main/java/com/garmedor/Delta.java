/*
 * Records the Kind of each Relation between roles for one compared item, packed into a short
 * through RelationKindCombs. Exactly three relations mark a 3-way comparison. The predicates
 * combine these kinds. isOverallKind needs every set kind to be either the given kind or SAME.
 * isConflict and isPseudoConflict inspect a 3-way delta's three relations. dispose zeroes the
 * packed value, and isDisposed treats zero as the disposed state. This base type has no children.
 */
package com.garmedor;

import com.garmedor.script.Role;
import com.norvabex.util.Checker;
import com.norvabex.util.IDisposable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class Delta implements com.garmedor.script.Delta, IDisposable {

	private static final com.garmedor.script.Delta[] NO_DIFFS = new com.garmedor.script.Delta[] {};
	/** Mapping: relation to kind */
	private short kinds;
	/**
	 * Returned by getParent and cleared by dispose.
	 */
	protected Delta parent;

	/**
	 * The default is a 2-way delta whose single REF_ONE relation is SAME.
	 */
	public Delta() {
		this(Relation.REF_ONE, Kind.SAME);
	}

	public Delta(Kind kind) {
		this(Relation.REF_ONE, kind);
	}

	public Delta(Map<Relation, Kind> kinds) {
		// An empty map is rejected before it is encoded.
		Checker.notEmpty(kinds, "kinds");
		this.setKinds(kinds);
	}

	public Delta(Relation relation, Kind kind) {
		this(Collections.singletonMap(relation, kind));
	}

	@Override
	public void dispose() {
		kinds = 0;
		parent = null;
	}

	public boolean isDisposed() {
		return kinds == 0;
	}

	@Override
	public com.garmedor.script.Delta[] getChildren() {
		return NO_DIFFS;
	}

	public Kind getKind(Relation relation) {
		return getKind(relation, false);
	}

	public Map<Relation, Kind> getKinds() {
		return RelationKindCombs.getKinds(kinds);
	}

	@Override
	public com.garmedor.script.Delta getParent() {
		return this.parent;
	}

	@Override
	public boolean hasChildren() {
		return getChildren().length > 0;
	}

	public boolean isAdded() {
		return isOverallKind(Kind.ADDED);
	}

	/**
	 * @param relation
	 *            The relation to test (2-way or 3-way already set)
	 * @return Whether or not the given relation is added
	 */
	public boolean isAdded(Relation relation) {
		final Kind kind = getKind(relation, true); // May not be set
		if (kind != null && kind == Kind.ADDED) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isChanged() {
		return isOverallKind(Kind.CHANGED);
	}

	/**
	 * @param relation
	 *            The relation to test (2-way or 3-way already set)
	 * @return Whether or not the given relation is changed
	 */
	public boolean isChanged(Relation relation) {
		final Kind kind = getKind(relation, true); // May not be set
		if (kind != null && kind == Kind.CHANGED) {
			return true;
		}
		return false;
	}

	public boolean isConflict() {
		if (!isThreeWay())
			return false;
		// Missing relations come back as null, which counts as not SAME here. Example: REF_ONE
		// CHANGED, REF_TWO ADDED and ONE_TWO CHANGED is a conflict; with ONE_TWO SAME it is a
		// pseudo-conflict instead.
		if (getKind(Relation.REF_ONE, true) == Kind.SAME)
			return false;
		if (getKind(Relation.REF_TWO, true) == Kind.SAME)
			return false;
		if (getKind(Relation.ONE_TWO, true) != Kind.SAME)
			return true;

		return false;
	}

	public boolean isDeleted() {
		return isOverallKind(Kind.DELETED);
	}

	public boolean isOverallKind(com.garmedor.script.Delta delta) {
		boolean conflict = delta.isConflict();
		// Two deltas match when they share a category. Changed counts only when neither is a
		// conflict, so a conflict never matches a plain change.
		return (conflict && isConflict())
				|| (delta.isPseudoConflict() && isPseudoConflict())
				|| (!conflict && !isConflict() && delta.isChanged() && isChanged())
				|| (delta.isAdded() && isAdded())
				|| (delta.isDeleted() && isDeleted());
	}

	@Override
	public boolean isOverallKind(Kind kind) {
		Map<Relation, Kind> kinds = getKinds();
		boolean match = false;
		// Null kinds are skipped, SAME is neutral, and any other kind ends the loop with false.
		// Example for ADDED: {ADDED, SAME, ADDED} gives true, {ADDED, CHANGED} gives false, and
		// all SAME gives false because match is never set. An empty map also gives false.
		for (Kind value : kinds.values()) {
			if (value == null) {
				continue;
			}
			if (value == kind) {
				match = true;
				continue;
			}
			if (value == Kind.SAME) {
				continue;
			}
			match = false;
			break;
		}
		return match;
	}

	public boolean isPseudoConflict() {
		if (!isThreeWay())
			return false;

		// These lookups throw if a relation is missing; isThreeWay has only checked that three
		// relations are set.
		Kind kind10 = getKind(Relation.REF_ONE);
		Kind kind02 = getKind(Relation.REF_TWO);
		Kind kind12 = getKind(Relation.ONE_TWO);
		if (kind10 == Kind.SAME || kind02 == Kind.SAME)
			return false;
		if (kind12 != Kind.SAME)
			return false;

		return true;
	}

	public boolean isSame() {
		return isOverallKind(Kind.SAME);
	}

	/**
	 * @param relation
	 *            The relation to test (2-way or 3-way already set)
	 * @return Whether or not the given relation is the same
	 */
	public boolean isSame(Relation relation) {
		final Kind kind = getKind(relation, true); // May not be set
		if (kind != null && kind == Kind.SAME) {
			return true;
		}
		return false;
	}

	protected boolean isThreeWay() {
		Map<Relation, Kind> kinds = getKinds();
		if (kinds.size() == 3) {
			return true;
		}
		return false;
	}

	public Kind kind(Role[] roles) {
		// The roles are turned into a Relation, and the lookup throws IllegalArgumentException if
		// that relation is not set.
		Relation relation = Relation.fromArray(roles);
		return getKind(relation);
	}

	private String roles2string(Relation relation) {
		Set<Role> set = relation.toSet();
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (Role role : set) {
			sb.append(role).append(", ");
		}
		// Removes the trailing ", " after the last role.
		if (!set.isEmpty()) {
			sb.delete(sb.length() - 2, sb.length());
		}
		sb.append("]");
		return sb.toString();
	}

	public void setKind(Relation relation, Kind kind) {
		// RelationKindCombs returns a new packed value, which replaces the old one.
		kinds = RelationKindCombs.setKind(kinds, relation, kind);
	}

	public void setKinds(Map<Relation, Kind> kinds) {
		this.kinds = RelationKindCombs.setKinds(kinds);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		Map<Relation, Kind> kinds = getKinds();
		// An empty map is shown as <Disposed>.
		if (!kinds.isEmpty()) {
			sb.append(isThreeWay() ? "3-way: " : "2-way");
			for (Map.Entry<Relation, Kind> entry : kinds.entrySet()) {
				sb.append(roles2string(entry.getKey()))
						.append(" -> ")
						.append(entry.getValue())
						.append("; ");
			}
		} else {
			sb.append("<Disposed>");
		}
		return sb.toString();
	}

	private final Kind getKind(Relation relation, boolean noErrorIfMissing) {
		Kind kind = RelationKindCombs.getKind(kinds, relation);
		// In lenient mode a missing relation yields null instead of an exception.
		if (kind == null && !noErrorIfMissing) {
			throw new IllegalArgumentException("No such relation: " + relation + " in: "
					+ toString());
		}
		return kind;
	}

}
