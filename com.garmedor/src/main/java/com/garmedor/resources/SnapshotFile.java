/*
 * Presents one node of a stored file-info tree (StructFileInfo) as an IFile, so a snapshot can be
 * browsed like a local file system. Names, sizes, times and attributes come from the held
 * FileInfo. Paths are built by chaining up through parent objects, which listFiles supplies as it
 * wraps each child. Existence checks, followed links, owner and group lookup, link reading and
 * resource-fork size still go to the live file system, using that built path. Content streams and
 * structural changes are refused, while renames and attribute edits only replace the in-memory
 * FileInfo.
 */
package com.garmedor.resources;

import com.norvabex.StringUtil;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileInfoEx;
import com.norvabex.io.IFile;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.io.Principal;
import com.norvabex.io.StructFileInfo;
import com.norvabex.io.UriInfoKey;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The IFile implementation for snapshots
 *
 */
public class SnapshotFile implements IFile {
  private static final Logger LOG = LoggerFactory.getLogger(SnapshotFile.class);

  /**
   * Java file
   */
  private File file;
  
  /**
   * file info
   */
  private FileInfo fileInfo;
  
  /**
   * Parent file or {@code null}
   */
  private final IFile parent;
  
  /**
   * Parent path used when there is no parent file
   */
  private String parentPath;
  
  /**
   * Path soft reference    
   */
  private SoftReference<String> pathRef;

  /**
   * Structured file info
   */
  private StructFileInfo sfi;
  
  /**
   * Construct
   */
  public SnapshotFile(StructFileInfo fileInfo, IFile parent) {
    // The tree node is kept for listFiles, while its FileInfo is held separately so later edits
    // can swap it without touching the tree.
    sfi = fileInfo;
    this.fileInfo = fileInfo.fileInfo();
    this.parent = parent;
    parentPath = null;
  }

  /**
   * Joins the parent path and this name, adding a separator only when the parent lacks a trailing
   * one: parent "/data" with name "logs" gives "/data/logs", and parent "/" gives "/logs". In
   * rootless form a parentless root yields "", so its child "a" yields "a" and a grandchild "b"
   * yields "a/b" (with '/' as separator).
   */
  @SuppressWarnings("resource")
  private String constructPath(boolean rootless) {
    String parentPath = parentPath(rootless);
    String name = getName();

    if (!StringUtil.isEmpty(parentPath)) {
      if (!parentPath.endsWith(File.separator)) {
        return parentPath + File.separator + name;
      }

      return parentPath + name;
    }

    // With an empty parent path, only a rootless root returns empty; every other case returns the
    // bare name.
    return rootless && parent == null ? "" : name;
  }

  @Override
  public long createdTime() {
    // Only FileInfoEx carries a creation time; other kinds fall back to the modified time.
    if (fileInfo instanceof FileInfoEx) {
      return ((FileInfoEx) fileInfo).createdTime();
    }
    
    return getLastModifiedTime();
  }

  @Override
  public InputStream createInputStream(boolean buffered) throws IOException {
    // A snapshot stores only file details, so its content can't be read, as with any unreadable file.
    throw new IOException("A snapshot holds no file content: " + getPath());
  }

  /**
   * Snapshot entries can't be created, written, linked, deleted, made into folders, moved to trash
   * or resolved; those calls throw UnsupportedOperationException.
   */
  @Override
  public void createNewFile() throws IOException {
    throw new UnsupportedOperationException();    
  }

  @Override
  public OutputStream createOutputStream(boolean buffered) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void createSymbolicLink(IFile srcFile) throws IOException {
    throw new UnsupportedOperationException();    
  }

  @Override
  public boolean delete() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean exists() {
    // Checks the live disk at the built path, not the snapshot, so an entry can report false once
    // the real file is gone.
    return file().exists();
  }

  public File file() {
    // Built lazily on first use and reused for every later call.
    if (file == null) {
      file = new File(constructPath(false));
    }

    return file;
  }

  @Override
  public int getAttributes() {
    return getFileInfo().attributes();
  }

  @Override
  public String getDisplayUri() {
    return getPath();
  }

  @Override
  public FileInfo getFileInfo() {
    return fileInfo;
  }

  @SuppressWarnings("resource")
  @Override
  public IPrincipal getGroup() {
    // Resolves the stored group ID through the live file system. On failure it logs and falls back
    // to a Principal holding the bare ID; plain FileInfo gives null.
    if (fileInfo instanceof FileInfoEx) {
      FileInfoEx fiex = (FileInfoEx) fileInfo;

      try {
        return IO.fileSystem().getGroup(fiex.getGid());
      } catch (IOException ex) {
        LOG.error("Couldn't get group name from group ID", ex);
        return new Principal(fiex.getGid());
      }
    }

    return null;
  }

  @Override
  public long getLastModifiedTime() {
    return fileInfo.lastModifiedTime();
  }

  @Override
  public String getName() {
    return fileInfo.name();
  }

  @SuppressWarnings("resource")
  @Override
  public IPrincipal getOwner() {
    // Same lookup and fallback as getGroup, but for the owner's user ID.
    if (fileInfo instanceof FileInfoEx) {
      FileInfoEx fiex = (FileInfoEx) fileInfo;

      try {
        return IO.fileSystem().getUser(fiex.getUid());
      } catch (IOException ex) {
        LOG.error("Couldn't get user name from user ID", ex);
        return new Principal(fiex.getUid());
      }
    }

    return null;
  }

  @Override
  public String getParentUri() {
    return parentPath(false);
  }

  @Override
  public String getPath() {
    // Only directories cache their path, since each child calls it through parentPath whenever it
    // builds its own path. Once the soft reference is cleared, the path is rebuilt on every call
    // until renameTo drops the cache.
    if (isDirectory(true)) {
      if (pathRef == null) {
        pathRef = new SoftReference<String>(constructPath(false));
      }

      String strPath = pathRef.get();

      if (strPath != null) {
        return strPath;
      }
    }

    return constructPath(false);
  }

  @Override
  public String getUri() {
    return getPath();
  }
  
  @Override
  public boolean isDirectory(boolean followLinks) {
    // A link's target kind is read from the live disk through file(); otherwise the stored flag
    // decides.
    if (followLinks && isSymbolicLink()) {
      return file().isDirectory();
    }

    return fileInfo.isDirectory();
  }

  @Override
  public boolean isHidden() {
    return fileInfo.isHidden();
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  public boolean isMoveToTrashSupported() {
    return false;
  }

  @Override
  public boolean isReadable() {
    return fileInfo.isReadable();
  }

  public boolean isRoot() {
    // A node is a root only when built without a parent, as SnapshotResourceFactory and
    // SnapshotFileResource do.
    if (parent == null) {
      return true;
    }
    
    return false;
  }

  @Override
  public boolean isSymbolicLink() {
    return fileInfo.isSymbolicLink();
  }

  @Override
  public boolean isWritable() {
    return fileInfo.isWritable();
  }

  @Override
  public long lastOpenedTime() {
    // The stored last-access time serves as the opened time, falling back to the modified time.
    if (fileInfo instanceof FileInfoEx) {
      return ((FileInfoEx) fileInfo).lastAccessedTime();
    }
    
    return getLastModifiedTime();
  }

  @Override
  public IFile[] listFiles(int fieldMask, IProgressMonitor pm) throws IOException {
    // Each stored child is wrapped in a new SnapshotFile with this node as parent, so every call
    // yields fresh objects.
    List<StructFileInfo> fileInfos = sfi.getChildren();
    int fileCount = fileInfos.size();

    if (!fileInfos.isEmpty()) {
      IFile[] files = new IFile[fileCount];

      for (int fileIx = 0; fileIx < fileCount; fileIx++) {        
        files[fileIx] = new SnapshotFile(fileInfos.get(fileIx), this);
      }

      return files;
    }

    // An empty child list returns NO_FILES rather than a new zero-length array.
    return NO_FILES;
  }

  @Override
  public void mkdir() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean moveToTrash() {
    throw new UnsupportedOperationException();
  }

  public IFile parent() {
    return parent;
  }

  private String parentPath(boolean rootless) {
    if (parent != null) {
      // A parent supplies either its rootless or its full path; without one, the rootless form is
      // empty and the full form comes from the parentPath field.
      return rootless ? parent.rootlessPath() : parent.getPath();
    }
    
    return rootless ? "" : StringUtil.makeSafe(parentPath);
  }

  @Override
  public String readSymbolicLink() throws IOException {
    IFileSystem fs = IO.fileSystem();

    // The assertion runs only with assertions enabled; the link itself is read from the live disk
    // at the built path.
    assert fs.isReadSymbolicLinkSupported() && isSymbolicLink();
    return IO.fileSystem().readSymbolicLink(getPath());
  }

  @Override
  public void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException {
    if (name == null) {
      throw new NullPointerException("name");
    } else if (name.isEmpty()) {
      throw new IllegalArgumentException("name");
    }

    // A rename only replaces the in-memory info; nothing on disk is touched, and the cached File
    // keeps the old name.
    fileInfo = fileInfo.cloneUsingNewName(name);
    // Clearing pathRef makes the next getPath rebuild with the new name.
    pathRef = null;
  }

  @Override
  public IFile resolveFile(String uri, @SuppressWarnings("hiding") IFile parent, boolean create) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long resourceForkSize() {
    long forkSize = 0;

    // Only when OS.OSX is set is the resource fork measured, by the length of the named-fork path;
    // File.length gives 0 for a missing path, and other systems report 0.
    if (OS.OSX) {
      forkSize = new File(getPath() + "/..namedfork/rsrc").length();
    }

    return forkSize;
  }

  @Override
  public String rootlessPath() {
    String path = constructPath(true);
    
    if (LOG.isDebugEnabled()) {
      LOG.debug("Local rootless path: " + path);
    }

    return path;
  }

  @Override
  public String scheme() {
    return "";
  }

  @Override
  public void setAttributes(int attributes) throws IOException {
    // Goes through setFileInfo, so only the in-memory info changes.
    setFileInfo(fileInfo.cloneUsingNewAttributes(attributes));    
  }

  @Override
  public void setFileInfo(FileInfo fileInfo) throws IOException {
    this.fileInfo = fileInfo;    
  }

  @Override
  public void setHidden(boolean hidden) throws IOException {
    // Only when OS.WIN is set does the flag change, by setting or clearing bit 0x20 in a cloned
    // FileInfo; a matching state is left alone.
    if (OS.WIN) {
      if (fileInfo.isHidden() != hidden) {
        int oldAttr = fileInfo.attributes();
        int newAttr = hidden ? oldAttr | 0x20 : oldAttr & ~0x20;

        fileInfo = fileInfo.cloneUsingNewAttributes(newAttr);
      }
    }
  }

  @Override
  public void setLastModifiedTime(long time) throws IOException {
    fileInfo = fileInfo.cloneUsingNewLastModifiedTime(time);
  }
 
  @Override
  public boolean setWritable(boolean writable) throws IOException {
    // Sets or clears bit 0x20000 in a cloned FileInfo. Returns true when the stored writable flag
    // differed from the request, and false with nothing changed otherwise.
    if (fileInfo.isWritable() != writable) {
      int oldAttr = fileInfo.attributes();
      int newAttr = writable ? oldAttr | 0x20000 : oldAttr & ~0x20000;

      fileInfo = fileInfo.cloneUsingNewAttributes(newAttr);
      return true;
    }

    return false;
  }

  @Override
  public long size() {
    return fileInfo.size();
  }

  @Override
  public String toString() {
    return getUri();
  }

  @Override
  public void updateFileInfo() {
  }
}
