/*
 * A child folder that caches its full path, because getPath rebuilds the whole parent chain on
 * each call. Every mutator drops the cache on entry and then delegates. The getter and all
 * mutators synchronize on this object, so a read never interleaves with a mutation.
 */
package com.garmedor.internal.resources.local;

import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;

import java.io.IOException;

class LocalChildFolder extends LocalChildFile {

    /**
     * Null means the path must be recomputed from the superclass on the next read.
     */
    private volatile String path = null;

    LocalChildFolder(FileInfo fileInfo, IFile parent) {
        super(fileInfo, parent);
    }

    @Override
    public synchronized String getPath() {
        // The field is read once into a local, so the null check and the return use the same
        // value.
        String strPath = path;
        if (strPath == null) {
            path = strPath = super.getPath();
        }
        return strPath;
    }

    @Override
    public synchronized void setFileInfo(FileInfo fileInfo) throws IOException {
        // The cached path is dropped before the superclass applies the new info, which may carry a
        // different name.
        path = null;
        super.setFileInfo(fileInfo);
    }

    @Override
    public synchronized void createSymbolicLink(IFile srcFile) throws IOException {
        path = null;
        super.createSymbolicLink(srcFile);
    }

    @Override
    public synchronized void setHidden(boolean hidden) throws IOException {
        path = null;
        super.setHidden(hidden);
    }

    @Override
    public synchronized void setLastModifiedTime(long time) throws IOException {
        path = null;
        super.setLastModifiedTime(time);
    }

    @Override
    public synchronized boolean setWritable(boolean writable) throws IOException {
        path = null;
        return super.setWritable(writable);
    }

    @Override
    public synchronized void updateFileInfo() {
        path = null;
        super.updateFileInfo();
    }
}
