package com.garmedor.ui;

/**
 * Listener for changes of the deltas and of the selection.
 */
public interface IDeltaListener
{
	/**
	 * Called after the deltas have changed; which ones changed is not passed.
	 */
	public void deltasChanged();

	/**
	 * @param isEmpty true if nothing is selected; otherwise false
	 */
	public void selectionChanged(boolean isEmpty);
}
