/*
 * Extends a structure with adding and removing child elements; both calls take an undo flag and a
 * progress monitor, return an element, and may fail with I/O or structure errors.
 */
package com.garmedor;

import com.garmedor.interfaces.IExceptionHandler;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;

public interface IEditableStruct extends IStruct
{
	public IStructElement addChild(
		final IStructElement childToAdd,
		final boolean notifyProperties,
		final boolean forceUndo,
		final ISyncProgressMonitor progressMonitor,
		final IExceptionHandler excHandler) throws IOException, StructException;
	
	public IStructElement deleteChild(final IStructElement childToDelete, final boolean forceUndo, final ISyncProgressMonitor progressMonitor) throws StructException, IOException;
}
