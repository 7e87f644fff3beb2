package com.garmedor.script;

/**
 * A range of text in a text comparison.
 *
 */
public interface DeltaRange extends Delta
{
	/**
	 * Returns the children of the current delta.
	 *
	 * @return The children of the current delta.
	 */
	@Override
	public DeltaRange[] getChildren();

	/**
	 * Determines whether the range has been resolved.
	 *
	 * @return A boolean value indicating whether the range has been resolved.
	 */
	boolean isResolved();

	/**
	 * Returns the length in characters.
	 *
	 * @param doc Specifies the document for which the length would be
	 * returned.
	 *
	 * @return The length.
	 */
	public int length(Role doc);

	/**
	 * Returns the starting offset in charaters.
	 *
	 * @param role Specifies the document for which the offset would be
	 * returned.
	 *
	 * @return The starting offset in charaters.
	 * @exception NullPointerException <code>role</code> is not a valid value.
	 * @exception IllegalArgumentException <code>role</code> is not a valid
	 * value.
	 */
	public int offset(Role role) throws NullPointerException, IllegalArgumentException;
}
