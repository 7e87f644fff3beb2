/*
 * Declares how an object loads from a file path, saves to its own location, to a given URI or via
 * a save-as request, and tracks a modified flag alongside its resource.
 */
package com.garmedor;

import com.garmedor.resources.IResource;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IPersistable {
	void doLoad(String filePath, IProgressMonitor progressMonitor);

	boolean doSave(IProgressMonitor monitor) throws IOException;

	boolean doSave(UriInfo uriInfo, IProgressMonitor monitor) throws IOException;
	
	boolean doSaveAs(SaveAs saveas) throws IOException;

	boolean isModified();

	void setModified(boolean isModified);
	
	IResource resource();
}
