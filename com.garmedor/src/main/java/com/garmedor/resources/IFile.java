/*
 * Declares the file operations the program works through: existence, permission and attribute
 * checks, byte streams, URI and path forms, directory listing under a progress monitor, creating,
 * deleting, renaming, moving to trash, and reading or setting the hidden flag, modification time
 * and Unix mode. The interface only states these operations; it holds no state beyond its two
 * constants.
 */
package com.garmedor.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IFile {
	
	/**
	 * One shared zero-length array, so code can hand back an empty file list without allocating a
	 * new one.
	 */
	IFile[] NO_FILES = new IFile[0];
	
	/**
	 * Unix mode value zero, the value the constant's name ties to files with no Unix mode.
	 */
	int UNIX_MODE_IS_UNSUPPORTED = 0;
	
	boolean canWrite();
	
	boolean createNewFile() throws IOException;
	
	boolean exists();
	
	boolean delete();
	
	String getDisplayUri();
	
	InputStream getInputStream();
	
	String getName();
	
	OutputStream getOutputStream() throws FileNotFoundException;
	
	String getParentUri();
	
	String getPath();
	
	int getUnixMode();
	
	String getUri();
	
	boolean isCompressed();
	
	boolean isDirectory();
	
	boolean isHidden();
	
	boolean isMoveToTrashSupported();
	
	boolean isSymbolicLink();
	
	long lastModified();
	
	long length();
	
	IFile[] listFiles(IProgressMonitor monitor);
	
	boolean mkdir();
	
	boolean moveToTrash();
	
	boolean renameTo(IFile destination);
	
	IFile resolveFile(String relPathname);

	boolean setHidden(boolean hidden);
	
	boolean setLastModified(long lastModified);
	
	void setReadOnly(boolean readOnly);

	void setUnixMode(int unixMode);
}
