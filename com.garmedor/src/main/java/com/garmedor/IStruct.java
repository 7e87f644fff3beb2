/*
 * Declares a structure element whose children are fetched with a progress monitor, and which
 * carries a list of folder filters and an excluded flag.
 */
package com.garmedor;

import com.garmedor.interfaces.IFolderFilter;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IStruct extends IStructElement {
	IStructElement[] getChildren(IProgressMonitor monitor) throws IOException;
	List<IFolderFilter> getFilters();
	boolean isExcluded();

	void setExcluded(boolean excluded);

	void setFilters(List<IFolderFilter> filters);
}
