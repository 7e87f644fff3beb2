package com.garmedor;

import com.norvabex.ui.IActiveViewerChangeListener;
import com.norvabex.ui.IMultiViewer;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Delivers events to the listeners of an EventManager's list, synchronously on the calling thread;
 * listeners of other types in the list are skipped.
 */
public final class NotifyHelper {

	public static void fireActiveViewerChanged(Object[] listeners, IMultiViewer viewer,
			int viewerIndex, int details) {
		for (Object listener : listeners) {
			if (listener instanceof IActiveViewerChangeListener) {
				((IActiveViewerChangeListener) listener).activeViewerChanged(viewer, viewerIndex, details);
			}
		}
	}

	public static void firePropertyChange(Object[] listeners, PropertyChangeEvent event) {
		for (Object listener : listeners) {
			if (listener instanceof IPropertyChangeListener) {
				((IPropertyChangeListener) listener).propertyChange(event);
			}
		}
	}

	private NotifyHelper() {
	}
}
