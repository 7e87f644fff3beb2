package com.norvabex.eclipse.util;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Implemented by objects that report property changes to registered JFace listeners.
 */
public interface IPropertyChangeNotifier {
	
    /**
     * Add a listener to this object that indicates whenever a property
     * of it changed.
     * 
     * @param listener  the listener to add.
     */
    void addPropertyListener(final IPropertyChangeListener listener);
    
    
    /**
     * Removes a listener that was added prior to watch changes of this
     * object.
     * 
     * @param listener  the listener to remove.
     */
    void removePropertyListener(final IPropertyChangeListener listener);
}
