package com.garmedor.ui;

/**
 * Receives notifications about the diff set and the current diff.
 */
public interface IDiffChangeListener {
	/**
	 * Fired when the diffs have changed.
	 */
	void diffsChanged();

	/**
	 * Fired when the selected diff has changed.
	 */
	void selectedDiffChanged();
}
