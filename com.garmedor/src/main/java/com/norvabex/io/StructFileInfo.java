/*
 * Places one file info as a node in a tree, each node holding its parent, fixed when built, and a
 * child list grown by addChild. The constructor does not register the node with its parent, so
 * callers must also add it there.
 */
package com.norvabex.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link FileInfo} placed in a tree, as read back from a snapshot.
 */
public class StructFileInfo {

    /**
     * Stays null until the first addChild, so leaves hold no list; getChildren then returns the
     * shared immutable empty list.
     */
    private List<StructFileInfo> children;

    private final FileInfo fileInfo;

    private final StructFileInfo parent;

    public StructFileInfo(FileInfo fileInfo, StructFileInfo parent) {
        this.fileInfo = fileInfo;
        this.parent = parent;
    }

    public void addChild(StructFileInfo child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public FileInfo fileInfo() {
        return fileInfo;
    }

    public List<StructFileInfo> getChildren() {
        return children != null ? children : Collections.<StructFileInfo>emptyList();
    }

    public StructFileInfo getParent() {
        return parent;
    }

    public boolean isDirectory() {
        return fileInfo.isDirectory();
    }

    @Override
    public String toString() {
        return fileInfo.toString();
    }
}
