/*
 * Callback that receives a view holder along with its old and new active viewer indices.
 */
package com.norvabex.jface.util;

public interface IActiveViewListener {
	void activeViewerChanged(IViewHolder viewManager, int oldViewerIndex, int newViewIndex);
	
}
