package com.garmedor.vfs;

import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.norvabex.io.ContentType;
import com.norvabex.io.IFile;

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

    @Override
    public IResourceFactory factory() {
        return VfsResourceFactory.getInstance();
    }
}
