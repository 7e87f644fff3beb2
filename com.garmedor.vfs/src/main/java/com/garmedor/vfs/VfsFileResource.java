package com.garmedor.vfs;

import com.garmedor.resources.FileResource;
import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResourceFactory;
import com.norvabex.io.ContentType;
import com.norvabex.io.IFile;

/**
 * A file of a VFS file system: an archive entry or a remote file.
 */
class VfsFileResource extends FileResource {

    VfsFileResource(IFile file, FolderResource parent, ContentType cType, boolean followLinks) {
        super(file, parent, cType, followLinks);
    }

    @Override
    public IResourceFactory factory() {
        return VfsResourceFactory.getInstance();
    }
}
