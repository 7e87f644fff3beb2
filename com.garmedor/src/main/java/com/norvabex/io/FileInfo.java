package com.norvabex.io;

import com.norvabex.util.AttributesFormatter;

import java.io.File;

/**
 * An immutable snapshot of a file's name, attribute word, size and modification time.
 * <p>
 * The attribute word holds flags in its low bits (0x1 folder, 0x20 hidden, 0x40 symbolic link,
 * 0x80 system, 0x100 archive) and permissions in the bits 0x0FFF0000: read, write and execute
 * for owner (0x10000, 0x20000, 0x40000), group (0x80000, 0x100000, 0x200000) and others
 * (0x400000, 0x800000, 0x1000000), then set-user-id, set-group-id and sticky (0x2000000,
 * 0x4000000, 0x8000000).
 */
public class FileInfo {

    /**
     * Reads what <code>java.io.File</code> knows of a file, for when the file system can't say more.
     */
    public static FileInfo createFromPath(File file) {
        int attributes = 0;
        if (file.isDirectory()) {
            attributes |= 0x1;
        }
        if (file.isHidden()) {
            attributes |= 0x20;
        }
        if (file.canRead()) {
            attributes |= 0x10000;
        }
        if (file.canWrite()) {
            attributes |= 0x20000;
        }
        if (file.canExecute()) {
            attributes |= 0x40000;
        }
        String name = file.getName();
        if (name.isEmpty()) {
            name = file.getPath();
        }
        return new FileInfo(name, attributes, file.length(), file.lastModified());
    }

    /**
     * @return <code>true</code> if all bits of <code>permission</code> are set in <code>attributes</code>
     */
    public static boolean hasPermission(int attributes, int permission) {
        return (attributes & permission) == permission;
    }

    /**
     * @return <code>true</code> if any bit of <code>flag</code> is set in <code>attributes</code>
     */
    public static boolean isSet(int attributes, int flag) {
        return (attributes & flag) != 0;
    }

    /**
     * @return the attribute word as a permission string such as <code>drwxr-x---</code>
     */
    public static String toStringAttributes(int attributes) {
        return AttributesFormatter.format(attributes, false);
    }

    private final int attributes;

    private final long lastModifiedTime;

    private final String name;

    private final long size;

    public FileInfo(String name, int attributes, long size, long lastModifiedTime) {
        this.name = name;
        this.attributes = attributes;
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
    }

    public int attributes() {
        return attributes;
    }

    /**
     * Creates a copy with other values; subclasses keep their own fields.
     */
    protected FileInfo copy(String name, int attributes, long lastModifiedTime) {
        return new FileInfo(name, attributes, size, lastModifiedTime);
    }

    public FileInfo cloneUsingNewAttributes(int attributes) {
        return copy(name, attributes, lastModifiedTime);
    }

    public FileInfo cloneUsingNewLastModifiedTime(long time) {
        return copy(name, attributes, time);
    }

    public FileInfo cloneUsingNewName(String name) {
        return copy(name, attributes, lastModifiedTime);
    }

    /**
     * @return <code>true</code> if the values that can be set on a file (attributes and
     *         modification time, to the second) are the same in both
     */
    public boolean equalsSettable(FileInfo other) {
        return other != null && attributes == other.attributes
                && lastModifiedTime / 1000 == other.lastModifiedTime / 1000;
    }

    public boolean isDirectory() {
        return isSet(attributes, 0x1);
    }

    public boolean isHidden() {
        return isSet(attributes, 0x20);
    }

    public boolean isReadable() {
        return hasPermission(attributes, 0x10000);
    }

    public boolean isSymbolicLink() {
        return isSet(attributes, 0x40);
    }

    public boolean isWritable() {
        return hasPermission(attributes, 0x20000);
    }

    public long lastModifiedTime() {
        return lastModifiedTime;
    }

    public String name() {
        return name;
    }

    public long size() {
        return size;
    }

    @Override
    public String toString() {
        return name + " " + toStringAttributes(attributes) + " size=" + size + " lm=" + lastModifiedTime;
    }
}
