/*
 * Receives the newly active viewer holder with the previous and active ids.
 */
package com.norvabex.ui;

public interface IActiveViewChangeListener
{
    void activeViewerChanged(IViewHolder viewer, int prevEditorId, int activeId);
}
