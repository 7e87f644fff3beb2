package com.garmedor.interfaces;

/**
 * Can be added to {@link IFilter} objects to control conditional filtering
 * during a replace operation.
 */
public interface IReplaceable {
	
	/**
	 * @return true if the user should be prompted to confirm a replace with the
	 *         given pattern, regardless of any other preferences
	 */
	boolean shouldConfirm();

}
