package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file or folder of some file system, described by a {@link FileInfo} snapshot.
 */
public interface IFile {

    /** Shared empty listing. */
    IFile[] NO_FILES = new IFile[0];

    long createdTime();

    InputStream createInputStream(boolean buffered) throws IOException;

    void createNewFile() throws IOException;

    OutputStream createOutputStream(boolean buffered) throws IOException;

    /**
     * Makes this file a symbolic link with the same target as <code>srcFile</code>.
     */
    void createSymbolicLink(IFile srcFile) throws IOException;

    boolean delete();

    boolean exists();

    int getAttributes();

    String getDisplayUri();

    FileInfo getFileInfo();

    IPrincipal getGroup();

    long getLastModifiedTime();

    default long getSize() {
        return size();
    }

    String getName();

    IPrincipal getOwner();

    String getParentUri();

    String getPath();

    String getUri();

    boolean isDirectory(boolean followLinks);

    boolean isHidden();

    boolean isLocal();

    boolean isReadable();

    boolean isSymbolicLink();

    boolean isWritable();

    default long lastModified() {
        return getLastModifiedTime();
    }

    long lastOpenedTime();

    /**
     * @param fieldMask which fields of the children's file infos are read (see {@link FileInfo})
     * @param pm progress monitor, may be <code>null</code>
     */
    IFile[] listFiles(int fieldMask, IProgressMonitor pm) throws IOException;

    void mkdir() throws IOException;

    boolean moveToTrash();

    String readSymbolicLink() throws IOException;

    /**
     * Renames this file within its folder, or with <code>move</code> moves the file at path
     * <code>name</code> onto this file.
     */
    void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException;

    IFile resolveFile(String path, IFile parent, boolean create) throws IOException;

    long resourceForkSize();

    /**
     * @return the path below the root, empty for the root itself
     */
    String rootlessPath();

    /**
     * @return the scheme of the file's URI, empty for local files
     */
    String scheme();

    void setAttributes(int attributes) throws IOException;

    void setFileInfo(FileInfo fileInfo) throws IOException;

    void setHidden(boolean hidden) throws IOException;

    void setLastModifiedTime(long time) throws IOException;

    boolean setWritable(boolean writable) throws IOException;

    long size();

    /**
     * Reads the file info again from storage.
     */
    void updateFileInfo();
}
