/*
 * Extends a struct so that child elements can be added and deleted, each call taking a test-run
 * flag and a progress monitor and able to throw IOException.
 */
package com.garmedor.interfaces;

import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;

public interface IEditableStruct extends IStruct {
	
	/**
	 * Adds a child struct element to this struct.
	 */
	IStructElement addChild(IStructElement childToAdd, boolean testRun, boolean reportNestedFolders, boolean showValidationErrors,
			ISyncProgressMonitor monitorWrapper, IExceptionHandler validationExceptionHandler) throws IOException;
	
	/**
	 * Unlike addChild, takes no validation or nested-folder flags and no exception handler.
	 */
	IStructElement deleteChild(IStructElement childToDelete, boolean testRun, ISyncProgressMonitor monitorWrapper) throws IOException;

}
