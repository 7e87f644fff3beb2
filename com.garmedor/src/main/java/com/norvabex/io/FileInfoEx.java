/*
 * Adds creation and access times and owner and group ids to FileInfo. Overriding copy keeps these
 * values when the cloneUsing methods of FileInfo make changed copies.
 */
package com.norvabex.io;

/**
 * A {@link FileInfo} with creation and access times and the owner's and group's ids (numbers or
 * names).
 */
public class FileInfoEx extends FileInfo {

    private final long createdTime;

    private final Object gid;

    private final long lastAccessedTime;

    private final Object uid;

    /**
     * A missing time falls back to the modification time.
     */
    public FileInfoEx(String name, int attributes, long size, long lastModifiedTime, Long lastAccessedTime,
            Long createdTime, Object uid, Object gid) {
        super(name, attributes, size, lastModifiedTime);
        // A null access time with a modification time of 5000 stores 5000, so both extra times are
        // always set.
        this.lastAccessedTime = lastAccessedTime != null ? lastAccessedTime : lastModifiedTime;
        this.createdTime = createdTime != null ? createdTime : lastModifiedTime;
        this.uid = uid;
        this.gid = gid;
    }

    @Override
    protected FileInfo copy(String name, int attributes, long lastModifiedTime) {
        // The size is taken through size() because its field is private to FileInfo. Only the
        // name, attributes and modification time passed in change.
        return new FileInfoEx(name, attributes, size(), lastModifiedTime, lastAccessedTime, createdTime, uid, gid);
    }

    public long createdTime() {
        return createdTime;
    }

    public Object getGid() {
        return gid;
    }

    public Object getUid() {
        return uid;
    }

    public long lastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public String toString() {
        // The ids are printed by their own toString, whether numbers or names, and as "null" when
        // absent.
        return super.toString() + " uid=" + uid + " gid=" + gid;
    }
}
