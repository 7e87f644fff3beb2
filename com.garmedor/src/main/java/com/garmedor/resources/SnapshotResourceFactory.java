/*
 * Turns a URI into a snapshot resource by finding the stored tree whose root name equals the URI,
 * then builds a folder or file resource from it. Resource type, existence and file resolution are
 * answered from the live local file system instead, and the dialog is the local one. Each instance
 * registers itself in a static field on construction for getInstance.
 */
package com.garmedor.resources;

import com.garmedor.UriInfo;
import com.garmedor.internal.resources.local.LocalFileFactory;
import com.garmedor.internal.resources.local.LocalResourceDialog;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.ILocalResourceDialog;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileType;
import com.norvabex.io.IFile;
import com.norvabex.io.IO;
import com.norvabex.io.StructFileInfo;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Resource factory for the snapshots.
 *
 */
public class SnapshotResourceFactory extends ResourceFactory {
  /**
   * Read once at class load from the Eclipse local file system.
   */
  public static final boolean caseSensitive = EFS.getLocalFileSystem().isCaseSensitive();
  /**
   * Current factory
   */
  private static SnapshotResourceFactory factory;

  /**
   * Return current factory 
   */
  public static SnapshotResourceFactory getInstance() {
    return factory;
  }

  /**
   * Construct
   */
  public SnapshotResourceFactory() {
    // The most recently built factory is the one getInstance returns; before any is built it
    // returns null.
    factory = this;
  }

  @Override
  public IResource createResource(UriInfo uriInfo, boolean createNew, boolean followLinks) throws IOException {    
    // The stored tree whose root is this URI becomes the resource; without one the next factory
    // reads the live file.
    for (StructFileInfo tree : uriInfo.snapshotTrees().values()) {
      // Null tree entries are skipped, and the match is an exact string comparison of the root
      // node name with the whole URI, regardless of isCaseSensitive.
      if (tree != null && tree.fileInfo().name().equals(uriInfo.uri())) {
        return tree.isDirectory()
            ? new SnapshotFolderResource(new SnapshotFile(tree, null), null, followLinks, false)
            : new SnapshotFileResource(tree, uriInfo.contentType(), followLinks);
      }
    }
    // Reached when no tree matched, including when the map is empty.
    throw new IOException("No snapshot tree for " + uriInfo.uri());
  }

  @Override
  public ILocalResourceDialog createResourceWindow(Role role, boolean fileDialog, boolean open, String roleName,
      IPreferenceStore prefs, UriInfo mruUriInfo) {
    return new LocalResourceDialog(role, fileDialog, open, roleName, prefs, mruUriInfo);
  }

  @Override
  public FileType getResourceType(UriInfo uriInfo) throws IOException {
    FileInfo fi = IO.fileSystem().getFileInfo(new File(uriInfo.uri()));
    return fi.isDirectory() ? FileType.FOLDER : FileType.FILE;
  }

  @Override
  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  public IFile resolveFile(UriInfo uriInfo) throws NullPointerException, IOException {
    return LocalFileFactory.createFile(new File(uriInfo.uri()));
  }

  @Override
  public boolean resourceExists(UriInfo uriInfo) {
    try {
      // Any IOException from the info lookup counts as the resource being absent.
      IO.fileSystem().getFileInfo(new File(uriInfo.uri()));
    } catch (IOException e) {
      return false;
    }

    return true;
  }
}
