/*
 * Builds a FolderResource whose children are snapshot resources, so a folder tree made of
 * SnapshotFile nodes stays within snapshot types.
 */
package com.garmedor.resources;

import com.norvabex.io.ContentType;
import com.norvabex.io.IFile;

/**
 * Represents a folder in a snapshot  
 *
 */
public class SnapshotFolderResource extends FolderResource {
  /**
   * Construct 
   */
  public SnapshotFolderResource(IFile file, SnapshotFolderResource parent, boolean followLinks,
      boolean excluded) {
    super(file, parent, followLinks, excluded);
  }

  @Override
  protected IResource createChildResource(IFile file, boolean folder, boolean excluded) {
    IResource resource;

    // Folders recurse as SnapshotFolderResource with this as parent, and files get
    // ContentType.UNKNOWN; both inherit this folder's followLinks setting.
    if (folder) {
      resource = new SnapshotFolderResource(file, this, followLinks(), excluded);
    } else {
      resource = new SnapshotFileResource(file, this, ContentType.UNKNOWN, followLinks());
    }

    return resource;
  }

  @Override
  public IResourceFactory factory() {
    return SnapshotResourceFactory.getInstance();
  }
}
