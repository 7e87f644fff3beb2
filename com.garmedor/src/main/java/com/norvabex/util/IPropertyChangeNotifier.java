package com.norvabex.util;

import org.eclipse.jface.util.IPropertyChangeListener;

/**
 * Allows the class to add property listeners.
 *
 */
public interface IPropertyChangeNotifier {

	/**
	 * Listeners are notified with property names from PropConst.
	 */
	public void addPropertyListener(IPropertyChangeListener listener);
	
	public void removePropertyListener(IPropertyChangeListener listener);
}
