/*
 * Represents a local folder whose children are created as further local folders or files that
 * share this folder as parent and inherit its link-following setting.
 */
package com.garmedor.internal.resources.local;

import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.norvabex.io.ContentType;
import com.norvabex.io.IFile;

import java.io.File;
import java.io.IOException;

/**
 * Represents local folder Resources on disk.
 * 
 * Some methods of FolderResource are implemented here.
 * 
 *
 */
public class LocalFolderResource extends FolderResource {

    public LocalFolderResource(File file, boolean followLinks, boolean excluded) throws IOException {
        this(LocalFileFactory.createFile(file), null, followLinks, excluded);
    }

    private LocalFolderResource(IFile file, LocalFolderResource parent, boolean followLinks, boolean excluded) {
        super(file, parent, followLinks, excluded);
    }

    @Override
    protected IResource createChildResource(IFile file, boolean folder, boolean excluded) {
        IResource resource;
        if (folder) {
            // Subfolders keep the child's excluded flag; files start with an unknown content type.
            resource = new LocalFolderResource(file, this, followLinks(), excluded);
        } else {
            resource = new LocalFileResource(file, this, ContentType.UNKNOWN, followLinks());
        }
        return resource;
    }

    @Override
    public IResourceFactory factory() {
        return LocalResourceFactory.getInstance();
    }

    public long getUsableSpace() {
        // Measures the volume of the root folder, not this one, in bytes; File.getUsableSpace
        // gives 0 when the path names no partition.
        return new File(getRoot().getPath()).getUsableSpace();
    }
}
