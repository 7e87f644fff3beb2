package com.garmedor.vfs;

import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.norvabex.io.ContentType;
import com.norvabex.io.IFile;

import java.io.IOException;

/**
 * A folder of a VFS file system; the root of an archive is one too.
 */
class VfsFolderResource extends FolderResource {

    VfsFolderResource(IFile file, VfsFolderResource parent, boolean followLinks, boolean excluded) {
        super(file, parent, followLinks, excluded);
    }

    @Override
    protected IResource createChildResource(IFile file, boolean folder, boolean excluded) {
        if (folder) {
            return new VfsFolderResource(file, this, followLinks(), excluded);
        }
        return new VfsFileResource(file, this, ContentType.UNKNOWN, followLinks());
    }

    /** A folder of a file system that can't write (an archive, http) is never written to. */
    @Override
    public boolean canEverWrite() throws IOException {
        return super.canEverWrite() && ((VfsFile) file()).canWriteContent();
    }

    @Override
    public IResourceFactory factory() {
        return VfsResourceFactory.getInstance();
    }
}
