/*
 * A root file with no parent object that keeps the directory path containing it as text.
 */
package com.garmedor.internal.resources.local;

import com.norvabex.StringUtil;
import com.norvabex.io.FileInfo;
import com.norvabex.util.Checker;

import java.io.File;

final class LocalRootFile extends LocalFile {
    private final String parentPath;

    LocalRootFile(FileInfo fileInfo, File path) {
        super(fileInfo, null);
        Checker.notNull(path, "path");
        String parentPath;
        // For a path like /home/x the stored value is /home; a file system root, whose name is
        // empty, stores its own path.
        if (!path.getName().isEmpty()) {
            parentPath = path.getParent();
        } else {
            // A file system root has an empty name
            parentPath = path.toString();
        }
        this.parentPath = StringUtil.makeSafe(parentPath);
    }

    @Override
    protected String parentPath(boolean rootless) {
        // Rootless callers get empty text instead of the stored path.
        return rootless ? "" : parentPath;
    }
}
