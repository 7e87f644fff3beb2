/*
 * Lets listeners register for and unregister from active-view change notifications.
 */
package com.norvabex.jface.util;

public interface IActiveViewNotifier {

	void addActiveViewListener(IActiveViewListener listener);

	void removeActiveViewListener(IActiveViewListener listener);
	
}
