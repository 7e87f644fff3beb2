/*
 * A local file that has a parent: its path prefix is the parent's full path, or the parent's
 * rootless path when a rootless path is asked for.
 */
package com.garmedor.internal.resources.local;

import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;
import com.norvabex.util.Checker;

class LocalChildFile extends LocalFile {

    LocalChildFile(FileInfo fileInfo, IFile parent) {
        super(fileInfo, parent);
        // Runs after the superclass has stored the parent. parentPath dereferences the parent
        // without its own check.
        Checker.notNull(parent, "parent");
    }

    @Override
    protected String parentPath(boolean rootless) {
        IFile parent = parent();
        return rootless ? parent.rootlessPath() : parent.getPath();
    }
}
