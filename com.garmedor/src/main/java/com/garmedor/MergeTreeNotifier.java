package com.garmedor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers merge tree events to the registered listeners, synchronously on the firing thread.
 */
public class MergeTreeNotifier {

	private final List<IMergeTreeListener> listeners = new CopyOnWriteArrayList<IMergeTreeListener>();

	public void addListener(IMergeTreeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void notifyListeners(MergeTreeEvent event) {
		for (IMergeTreeListener listener : listeners) {
			listener.handleEvent(event);
		}
	}

	public void removeListener(IMergeTreeListener listener) {
		listeners.remove(listener);
	}
}
