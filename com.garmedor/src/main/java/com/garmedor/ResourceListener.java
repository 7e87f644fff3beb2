/*
 * Adapter that Input registers on its resource. Each of its three callbacks forwards to the
 * matching Input method, which re-fires the event to Input's own listeners.
 */
package com.garmedor;

import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Resource listener class.
 * 
 */
class ResourceListener implements IContentChangeListener, IStorageListener,
		IPropertyChangeListener {

	final Input input;

	ResourceListener(final Input input) {
		this.input = input;
	}

	public void contentChanged(final IContentChangeNotifier source,
			final IStructureElement[] elements) {
		// The changed elements are ignored; listeners only get a CONTENT event with no values.
		input.fireContentPropertyChanged();
	}

	public void propertyChange(final PropertyChangeEvent event) {
		input.propertyChange(event);
	}

	public void storageChanged(final StorageEvent event) {
		input.storageChanged(event);
	}

}
