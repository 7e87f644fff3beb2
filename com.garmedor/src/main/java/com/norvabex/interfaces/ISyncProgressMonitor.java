package com.norvabex.interfaces;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A progress monitor for copying files that also counts the bytes and items transferred.
 */
public interface ISyncProgressMonitor extends IProgressMonitor {

	/** @return false to stop the transfer */
	boolean bytesTransferred(long transferred);

	void itemTransferred();
}
