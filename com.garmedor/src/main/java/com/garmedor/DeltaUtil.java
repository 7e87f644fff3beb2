package com.garmedor;

import com.garmedor.script.Delta.Kind;

import java.util.EnumMap;
import java.util.Map;

/**
 * Deltas that stand for the overall kinds of difference, e.g. to key status line items, and the
 * kinds that make a conflict.
 */
public final class DeltaUtil {

	public static final Delta ADDED = new Delta(Kind.ADDED);
	public static final Delta CHANGED = new Delta(Kind.CHANGED);
	public static final Delta CONFLICT = new Delta(conflictKind());
	public static final Delta DELETED = new Delta(Kind.DELETED);

	/**
	 * Returns the kinds of a 3-way conflict: both sides changed from the reference and differ from
	 * each other.
	 */
	public static Map<Relation, Kind> conflictKind() {
		Map<Relation, Kind> kinds = new EnumMap<Relation, Kind>(Relation.class);
		kinds.put(Relation.REF_ONE, Kind.CHANGED);
		kinds.put(Relation.REF_TWO, Kind.CHANGED);
		kinds.put(Relation.ONE_TWO, Kind.CHANGED);
		return kinds;
	}

	private DeltaUtil() {
	}
}
