package com.garmedor.ui;

/**
 * Registration point for IDiffChangeListener objects.
 */
public interface IDiffChangeNotifier {
	/**
	 * Adds the listener to the collection of listeners who will be notified
	 * of diff changes.
	 */
	void addDiffChangeListener(IDiffChangeListener eventSink);

	/**
	 * Removes the listener from the collection of listeners who will be
	 * notified of diff changes.
	 */
	void removeDiffChangeListener(IDiffChangeListener eventSink);
}
