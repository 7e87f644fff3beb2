package com.norvabex.ui;

/**
 * Used to choose active Viewer when viewer is chosen
 * @see IActiveViewChangeListener
 */
public interface IActiveViewChangeNotifier
{
    /**
     * Registers a listener for active viewer changes.
     */
    void addActiveViewerChangeListener(IActiveViewChangeListener listener);
    
    /**
     * Removes a listener registered with addActiveViewerChangeListener.
     */
    void removeActiveViewerChangeListener(IActiveViewChangeListener listener);
}
