/*
 * Decides, through a boolean select result, whether a given IMergeTreeNode passes.
 */
package com.garmedor.interfaces;

import com.garmedor.IMergeTreeNode;

public interface IViewerFilter {

	boolean select(IMergeTreeNode node);
	
}
