package com.garmedor;

import com.garmedor.script.Delta.Kind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class DiffUtil {
	/**
	 * Kinds of a difference for each relation.
	 */
	private static Map<Relation, Kind> KIND_CONFLICT = new EnumMap<Relation, Kind>(Relation.class);
	static {
		KIND_CONFLICT.put(Relation.REF_ONE, Kind.CHANGED);
		KIND_CONFLICT.put(Relation.REF_TWO, Kind.CHANGED);
		KIND_CONFLICT.put(Relation.ONE_TWO, Kind.CHANGED);
	}
	
	
	/**
	 * Difference of {@link Kind#ADDED}.
	 */
	public static final Delta ADDED = new Delta(Kind.ADDED);
	/**
	 * Difference of {@link Kind#CHANGED}.
	 */
	public static final Delta CHANGED = new Delta(Kind.CHANGED);
	/**
	 * Difference {@link Kind} assigned to all referenced file parts
	 * involved in a conflicting change.
	 */
	public static final Delta CONFLICT = new Delta(conflictKind());
	/**
	 * Difference of {@link Kind#DELETED}.
	 */
	public static final Delta DELETED = new Delta(Kind.DELETED);
	
	
	/**
	 * Kinds of a difference for all relations.
	 */
	public static Map<Relation, Kind> conflictKind() {
		// Callers get a read-only view of the shared map, so CONFLICT cannot alter it.
		return Collections.unmodifiableMap(KIND_CONFLICT);
	}
	
	
	/**
	 * Kinds of a difference for all relations that do not differ.
	 * @param includeTwo When <code>false</code> then only {@link Relation#REF_ONE} is mapped.
	 * @return An equality of file parts.
	 */
	public static Map<Relation, Kind> sameKind(boolean includeTwo) {
		// A new map per call, so callers may modify the result without affecting each other.
		final Map<Relation, Kind> r =
			new EnumMap<Relation, Kind>(Relation.class);
		
		r.put(Relation.REF_ONE, Kind.SAME);
		
		// Without includeTwo only REF_ONE is present; lookups of REF_TWO or ONE_TWO then yield
		// null.
		if (includeTwo) {
			r.put(Relation.REF_TWO, Kind.SAME);
			r.put(Relation.ONE_TWO, Kind.SAME);
		}
		
		return r;
	}
	
	
	/**
	 * Returns the menu item ID for the specified difference kind.
	 * @param kind The kind.
	 * @return The menu item ID.
	 * @throws IllegalArgumentException If <code>kind</code> was unknown.
	 */
	public static String toActionId(Kind kind)
	throws IllegalArgumentException {
		// A null kind throws NullPointerException from the switch, not the
		// IllegalArgumentException of the default branch.
		switch (kind) {
		case ADDED:
			return "showAdded";
		case CHANGED:
			return "showDifferent";
		case DELETED:
			return "showDeleted";
		case SAME:
			return "showSame";
		// Reached only if Kind gains a constant not listed here.
		default:
			throw new IllegalArgumentException("kind");
		}
	}
	
	
	/**
	 * Returns the menu item label for the specified difference kind.
	 * @param kind The kind.
	 * @return The menu item label.
	 * @throws IllegalArgumentException If <code>kind</code> was unknown.
	 */
	public static String toString(Kind kind) {
		// Keep these cases in step with toActionId so each kind has both an ID and a label.
		switch (kind) {
		case ADDED:
			return Msg.DiffKind_added;
		case CHANGED:
			return Msg.DiffKind_different;
		case DELETED:
			return Msg.DiffKind_deleted;
		case SAME:
			return Msg.DiffKind_same;
		default:
			throw new IllegalArgumentException("kind");
		}
	}
	
	
	/**
	 * Not instantiable.
	 */
	private DiffUtil() {
		super();
	}
}
