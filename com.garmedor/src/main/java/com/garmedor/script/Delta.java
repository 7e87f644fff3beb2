package com.garmedor.script;

/**
 * A difference found by a comparison, as the Script API sees it.
 */
public interface Delta {

	/**
	 * The kind of a difference between two roles.
	 */
	public enum Kind {
		ADDED,
		CHANGED,
		DELETED,
		SAME;

		/** The number of kinds. */
		public static final int COUNT = values().length;
	}

	public Delta[] getChildren();

	public Delta getParent();

	public boolean hasChildren();

	public boolean isAdded();

	public boolean isChanged();

	/**
	 * Returns {@code true} if both sides changed from the reference, and differently.
	 */
	public boolean isConflict();

	public boolean isDeleted();

	/**
	 * Returns {@code true} if every relation is either of the given kind or the same.
	 */
	public boolean isOverallKind(Kind kind);

	/**
	 * Returns {@code true} if both sides changed from the reference, in the same way.
	 */
	public boolean isPseudoConflict();

	public boolean isSame();

	/**
	 * Returns the kind of the difference between the given roles.
	 */
	public Kind kind(Role[] roles);
}
