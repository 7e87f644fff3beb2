/*
 * Callback receiving a multi-viewer, a viewer index and a details value.
 */
package com.norvabex.ui;

public interface IActiveViewerChangeListener
{
	void activeViewerChanged(IMultiViewer viewer, int viewerIndex, int details);
}
