package com.garmedor.interfaces;

import com.garmedor.IStructElement;

/**
 * Registered through IContentChangeNotifier; contentChanged can fire when only the structure
 * changed.
 */
public interface IFileContentListener {

	/**
	 * Notifies that this node's content has been changed. Note that the structure may
	 * have changed but not its contents.
	 * 
	 * @param sourceStruct struct the content of which changed
	 * @param contentChanged set to true if the content itself changed
	 */
	void contentChanged(IStructElement sourceStruct, boolean contentChanged);
	
}
