package com.garmedor.ui;

public interface IDiffIterator {
	/**
	 * Wildcard type value matching a diff of any type and direction.
	 */
	static final int ANY = -1;

	/** true if there are diffs of the specified type */
	boolean hasDiffs(int typeAndDir);
	
	/**
	 * Reports whether next with the same type would move.
	 */
	boolean hasNext(int typeAndDir);

	/**
	 * Reports whether previous with the same type would move.
	 */
	boolean hasPrevious(int typeAndDir);

	/**
	 * Performs no action if there is no next item.
	 * 
	 * @param typeAndDir
	 *            the current diff must be of type typeAndDir or
	 *            IDiffIterator.ANY.
	 * 
	 */
	void next(int typeAndDir);

	/**
	 * Performs no action if there is no previous item.
	 * 
	 * @param typeAndDir
	 *            the current diff must be of type typeAndDir or
	 *            IDiffIterator.ANY.
	 */
	void previous(int typeAndDir);
}
