/*
 * Registers and unregisters file content listeners on an object that notifies them.
 */
package com.garmedor.interfaces;

public interface IContentChangeNotifier {
	
	void addContentChangeListener(IFileContentListener listener);
	void removeContentChangeListener(IFileContentListener listener);

}
