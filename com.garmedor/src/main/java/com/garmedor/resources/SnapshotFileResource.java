/*
 * Wraps a SnapshotFile as a FileResource, either under a snapshot folder or, through the public
 * constructor, as a parentless root built from a stored info node.
 */
package com.garmedor.resources;

import com.garmedor.internal.resources.local.LocalResourceFactory;
import com.norvabex.io.ContentType;
import com.norvabex.io.IFile;
import com.norvabex.io.StructFileInfo;

import java.io.IOException;

/**
 * Represents a file in a snapshot
 *
 */
public class SnapshotFileResource extends FileResource {
  /**
   * Construct
   */
  SnapshotFileResource(IFile file, SnapshotFolderResource parent, ContentType cType, boolean followLinks) {
    super(file, parent, cType, followLinks);
  }

  public SnapshotFileResource(StructFileInfo fileInfo, ContentType cType, boolean followLinks) throws IOException {
    this(new SnapshotFile(fileInfo, null), null, cType, followLinks);
  }

  @Override
  public IResourceFactory factory() {
    // Single snapshot file resources are served by the local factory, not SnapshotResourceFactory.
    return LocalResourceFactory.getInstance();
  }
}
