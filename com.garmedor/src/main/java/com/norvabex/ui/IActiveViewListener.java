package com.norvabex.ui;

/**
 * Receives changes of the active view in an IViewHolder.
 */
public interface IActiveViewListener {

    /**
     * When the active view changes, the previous and current indexes are forwarded in this event.
     */
    public void activeViewerChanged(IViewHolder holder, int previous, int current);
    
}
