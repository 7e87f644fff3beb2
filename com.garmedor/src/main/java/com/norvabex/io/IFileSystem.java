package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The operating system's file system, as far as the program needs it. Get it from
 * {@link IO#fileSystem()}.
 */
public interface IFileSystem {

    /**
     * Watches a file; does nothing unless {@link #isStorageListenerSupported()}.
     */
    void addStorageListener(File file, IStorageListener listener);

    /**
     * Compares two files byte by byte.
     *
     * @param pm monitor whose cancelation stops the comparison, may be <code>null</code>
     * @return <code>true</code> if both hold the same bytes, <code>false</code> if they differ or
     *         the comparison was canceled
     */
    boolean compareByteByByte(File file1, File file2, IProgressMonitor pm) throws IOException;

    /**
     * Copies a file with its modification time and permissions.
     *
     * @param spm receives the bytes copied and may cancel the copy, may be <code>null</code>
     */
    void copyFile(String srcPath, String dstPath, ISyncProgressMonitor spm) throws IOException;

    void copyFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException;

    void createSymbolicLink(File link, String targetPath, boolean directory) throws IOException;

    /**
     * Deletes a file or a folder with all its content.
     *
     * @param toTrash whether to move it to the trash where the system has one
     * @return <code>true</code> if it is gone
     */
    boolean delete(File file, boolean toTrash);

    FileInfo getFileInfo(File file) throws IOException;

    IPrincipal getGroup(Object gid) throws IOException;

    /**
     * @return a preview image of the file, or <code>null</code> if the system makes none
     */
    Image getThumbnail(Display display, File file, int width, int height);

    IPrincipal getUser(Object uid) throws IOException;

    boolean isMoveToTrashSupported();

    boolean isReadSymbolicLinkSupported();

    boolean isStorageListenerSupported();

    /**
     * @param fieldMask which fields to read: 1 permissions, 2 other attributes, 4 modification
     *        time; any higher bit (8 creation time, 16 access time, 32 owner, 64 group) gives
     *        {@link FileInfoEx} entries
     * @param pm progress monitor, may be <code>null</code>
     * @param maxCount the most entries to list, -1 for all
     */
    FileInfo[] listFileInfos(File folder, int fieldMask, IProgressMonitor pm, int maxCount) throws IOException;

    /**
     * Moves a file, copying and deleting it where a rename is not possible.
     */
    void moveFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException;

    String readSymbolicLink(String path) throws IOException;

    /**
     * @return the target of the link as bytes, for comparing links as content
     */
    byte[] readSymbolicLinkData(String path) throws IOException;

    void removeStorageListener(File file, IStorageListener listener);

    /**
     * Writes the fields of a file info to a file.
     *
     * @param fieldMask which fields to write, with the bits of
     *        {@link #listFileInfos(File, int, IProgressMonitor, int)}
     */
    void setFileInfo(File file, FileInfo fileInfo, int fieldMask) throws IOException;
}
