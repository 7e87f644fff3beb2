/*
 * Declares adding and removing storage listeners, refreshing from storage, and reporting whether
 * storage events should fire.
 */
package com.garmedor;

import com.norvabex.io.IStorageListener;

import java.io.IOException;

public interface IStorageNotifier {

	void addStorageListener(IStorageListener listener);

	void refreshFromStorage(Object[] uiInfo) throws IOException;

	void removeStorageListener(IStorageListener listener);

	boolean shouldFireStorageEvents();
}
