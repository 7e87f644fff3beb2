/*
 * Extends the generic filter with a folder-filter action, target and type, and match tests on a
 * file or on an extension and path.
 */
package com.garmedor.interfaces;

import com.garmedor.script.FolderFilter;
import com.norvabex.io.IFile;

public interface IFolderFilter extends IFilter, FolderFilter {
	
	com.garmedor.structure.FolderFilter.Action action();
	
	boolean matches(IFile file);

	boolean matches(String fileExtension, String filePath);
	
	boolean requiresRecompare();

	com.garmedor.structure.FolderFilter.Target target();
	
	com.garmedor.structure.FolderFilter.Type type();

}
