/*
 * Declares adding and removing listeners for changes of the active view.
 */
package com.norvabex.ui;

public interface IActiveViewNotifier {
    
    public void addActiveViewListener(IActiveViewListener listener);
    
    public void removeActiveViewListener(IActiveViewListener listener);

}
