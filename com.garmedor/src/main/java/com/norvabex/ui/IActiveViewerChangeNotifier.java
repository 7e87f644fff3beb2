/*
 * Registration of listeners for changes of the active viewer.
 */
package com.norvabex.ui;

public interface IActiveViewerChangeNotifier
{
	void addActiveViewerChangeListener(IActiveViewerChangeListener listener);
	void removeActiveViewerChangeListener(IActiveViewerChangeListener listener);
}
