/*
 * Builds local IFile objects from paths or snapshots, and keeps per-thread counters of listed
 * entries for debugging.
 */
package com.garmedor.internal.resources.local;

import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;
import com.norvabex.io.IO;

import java.io.File;
import java.io.IOException;

public class LocalFileFactory {

    // Per-thread debug counters of listed entries: index 0 local, index 1 SFTP
    private static final ThreadLocal<long[]> FOLDER_COMPARE_LIST_DEBUG = new ThreadLocal<long[]>();

    /**
     * Counting starts only after this call. Before it, the add methods do nothing on this thread.
     */
    public static void folderCompareListDebugBegin() {
        FOLDER_COMPARE_LIST_DEBUG.set(new long[2]);
    }

    /**
     * Entry counts of zero or less are ignored.
     */
    public static void folderCompareListDebugAddLocal(int entryCount) {
        long[] counts = FOLDER_COMPARE_LIST_DEBUG.get();
        if (counts != null && entryCount > 0) {
            counts[0] += entryCount;
        }
    }

    public static void folderCompareListDebugAddSftp(int entryCount) {
        long[] counts = FOLDER_COMPARE_LIST_DEBUG.get();
        if (counts != null && entryCount > 0) {
            counts[1] += entryCount;
        }
    }

    /**
     * Returns the counts and clears the thread's slot. This gives null when Begin was never called
     * on this thread.
     */
    public static long[] folderCompareListDebugEnd() {
        long[] counts = FOLDER_COMPARE_LIST_DEBUG.get();
        FOLDER_COMPARE_LIST_DEBUG.remove();
        return counts;
    }

    public static final IFile createFile(File path) throws IOException {
        return createFile(path, null);
    }

    /* package */static final IFile createFile(File path, IFile parent) throws IOException {
        FileInfo fileInfo;
        try {
            fileInfo = IO.fileSystem().getFileInfo(path);
        } catch (IOException e) {
            fileInfo = FileInfo.createFromPath(path);
        }
        if (parent == null) {
            return new LocalRootFile(fileInfo, path);
        }
        return createFile(fileInfo, parent);
    }

    /* package */static final IFile createFile(FileInfo fileInfo, IFile parent) {
        if (fileInfo.isDirectory()) {
            return new LocalChildFolder(fileInfo, parent);
        }
        return new LocalChildFile(fileInfo, parent);
    }
}
