/*
 * Adapts a Commons VFS FileObject, such as an archive entry or a remote file, to IFile. Name,
 * attributes, size and time are read once into a FileInfo snapshot, and most getters answer from
 * that snapshot instead of asking VFS again. Calls that change the file (create, mkdir, rename,
 * setting the time or the writable flag) end in updateFileInfo, which refreshes the VFS cache and
 * rebuilds the snapshot. The root FileObject is shared by every VfsFile made through listFiles or
 * resolveFile, so rootlessPath stays relative to one root. Only renameTo replaces fo and uri.
 */
package com.garmedor.vfs;

import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;
import com.norvabex.io.UriInfoKey;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file or folder of a Commons VFS file system (an archive entry or a remote file), described by
 * a {@link FileInfo} snapshot that {@link #updateFileInfo()} reads again.
 */
class VfsFile implements IFile {

    private static final Logger LOG = LoggerFactory.getLogger(VfsFile.class);

    /**
     * Reads what the file system tells of <code>fo</code>, as far as VFS has it cached; what it
     * can't tell stays 0.
     */
    static FileInfo readInfo(FileObject fo, String name) {
        // Anything not reached before a FileSystemException stays 0. Flags are ORed in one by one:
        // for example, a readable, hidden folder gets 0x1 | 0x20 | 0x10000 = 0x10021.
        int attributes = 0;
        long size = 0;
        long time = 0;
        try {
            FileType type = fo.getType();
            if (type.hasChildren()) {
                attributes |= 0x1;
            }
            if (fo.isHidden()) {
                attributes |= 0x20;
            }
            if (fo.isSymbolicLink()) {
                attributes |= 0x40;
            }
            if (fo.isReadable()) {
                attributes |= 0x10000;
            }
            // read-only providers (such as http) still answer writable for their files
            if (fo.isWriteable() && fo.getFileSystem().hasCapability(Capability.WRITE_CONTENT)) {
                attributes |= 0x20000;
            }
            if (type.hasContent()) {
                // Folders and other types without content keep size 0.
                size = fo.getContent().getSize();
            }
            // the root of an archive has no entry of its own: its time is the archive's
            FileObject archive = fo.getName().getDepth() == 0 ? fo.getFileSystem().getParentLayer() : null;
            // An imaginary file does not exist, so it has no content to ask and its time stays 0.
            if (type != FileType.IMAGINARY) {
                time = (archive != null ? archive : fo).getContent().getLastModifiedTime();
            }
        } catch (FileSystemException ex) {
            // The failure is logged rather than thrown, so constructing a VfsFile or refreshing
            // one still succeeds with a partial snapshot.
            LOG.warn("Couldn't read the file info of " + fo.getPublicURIString(), ex);
        }
        return new FileInfo(name, attributes, size, time);
    }

    private FileObject fo;

    /**
     * The snapshot is replaced whole and never changed in place; volatile makes a replacement on
     * one thread visible to readers on another.
     */
    private volatile FileInfo fileInfo;

    private final FileObject root;

    private String uri;

    /**
     * @param uri the URI as the user gave it for a root, the VFS URI for others
     */
    VfsFile(FileObject fo, FileObject root, String uri) {
        this.fo = fo;
        this.root = root;
        this.uri = uri;
        // name() reads fo and uri, so both must be assigned before this line.
        this.fileInfo = readInfo(fo, name());
    }

    /**
     * The root of an archive has no base name: it is named after the archive.
     */
    private String name() {
        String name = fo.getName().getBaseName();
        if (name.isEmpty()) {
            // Trailing '!', '/' and '\' are stripped before taking the last segment. For example,
            // C:\x\data.zip!/ becomes C:\x\data.zip and then data.zip. With no separator, the
            // index is -1 + 1 = 0, which keeps the whole string.
            String path = uri.replaceAll("[!/\\\\]+$", "");
            name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        }
        return name;
    }

    /** Whether the file system writes content at all: an archive's or http's does not. */
    boolean canWriteContent() {
        return fo.getFileSystem().hasCapability(Capability.WRITE_CONTENT);
    }

    @Override
    public long createdTime() {
        // The snapshot holds only one time, so created, last modified and last opened all answer
        // it.
        return fileInfo.lastModifiedTime();
    }

    @Override
    public InputStream createInputStream(boolean buffered) throws IOException {
        InputStream is = fo.getContent().getInputStream();
        return buffered ? new BufferedInputStream(is) : is;
    }

    @Override
    public void createNewFile() throws IOException {
        // The refresh makes exists, size and the flags reflect the file just made.
        fo.createFile();
        updateFileInfo();
    }

    @Override
    public OutputStream createOutputStream(boolean buffered) throws IOException {
        OutputStream os = fo.getContent().getOutputStream();
        return buffered ? new BufferedOutputStream(os) : os;
    }

    @Override
    public void createSymbolicLink(IFile srcFile) throws IOException {
        throw new IOException("Symbolic links can't be made on " + getDisplayUri());
    }

    @Override
    public boolean delete() {
        try {
            // A VFS failure yields false, with the cause logged, instead of an exception.
            return fo.delete();
        } catch (FileSystemException ex) {
            LOG.warn("Couldn't delete " + getDisplayUri(), ex);
            return false;
        }
    }

    @Override
    public boolean exists() {
        try {
            return fo.exists();
        } catch (FileSystemException ex) {
            // A file whose existence can't be determined is reported as absent.
            return false;
        }
    }

    FileObject fileObject() {
        return fo;
    }

    @Override
    public int getAttributes() {
        return fileInfo.attributes();
    }

    /**
     * Without the password that the URI may hold.
     */
    @Override
    public String getDisplayUri() {
        // For files made by listFiles or resolveFile, uri equals the VFS URI, so the public URI
        // string is shown; a root keeps the URI as it was given.
        return uri.equals(fo.getName().getURI()) ? fo.getPublicURIString() : uri;
    }

    @Override
    public FileInfo getFileInfo() {
        return fileInfo;
    }

    @Override
    public IPrincipal getGroup() {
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

    @Override
    public IPrincipal getOwner() {
        return null;
    }

    @Override
    public String getParentUri() {
        // A root has no parent name, and gets an empty string.
        return fo.getName().getParent() != null ? fo.getName().getParent().getURI() : "";
    }

    @Override
    public String getPath() {
        return uri;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory(boolean followLinks) {
        // The answer comes from the snapshot's directory flag, whatever followLinks is.
        return fileInfo.isDirectory();
    }

    @Override
    public boolean isHidden() {
        return fileInfo.isHidden();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isReadable() {
        return fileInfo.isReadable();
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
        return fileInfo.lastModifiedTime();
    }

    @Override
    public IFile[] listFiles(int fieldMask, IProgressMonitor pm) throws IOException {
        // Each child takes its own VFS URI and this file's root.
        FileObject[] children = fo.getChildren();
        IFile[] files = new IFile[children.length];
        for (int i = 0; i < children.length; i++) {
            files[i] = new VfsFile(children[i], root, children[i].getName().getURI());
        }
        return files;
    }

    @Override
    public void mkdir() throws IOException {
        fo.createFolder();
        updateFileInfo();
    }

    @Override
    public boolean moveToTrash() {
        // Moving to the trash is a plain delete, with the same false on failure.
        return delete();
    }

    @Override
    public String readSymbolicLink() throws IOException {
        throw new IOException("Symbolic links can't be read on " + getDisplayUri());
    }

    /**
     * Renames this file within its folder, or with <code>move</code> moves the file at URI
     * <code>name</code> onto this file.
     */
    @Override
    public void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException {
        if (move) {
            // Resolving name through the file system manager lets it be a full URI, possibly on
            // another file system. The moved file takes this file's place, so fo and uri stay
            // unchanged.
            fo.getFileSystem().getFileSystemManager().resolveFile(name).moveTo(fo);
        } else {
            // Resolving from the parent keeps the new name within the same folder.
            FileObject dest = fo.getParent().resolveFile(name);
            if (dest.exists()) {
                throw new IOException("A resource named '" + name + "' already exists in this folder.");
            }
            fo.moveTo(dest);
            // After the move, fo and uri point at the destination, so later calls and the refresh
            // act on the renamed file.
            fo = dest;
            uri = dest.getName().getURI();
        }
        updateFileInfo();
    }

    @Override
    public IFile resolveFile(String path, IFile parent, boolean create) throws IOException {
        FileObject child = fo.resolveFile(path);
        return new VfsFile(child, root, child.getName().getURI());
    }

    @Override
    public long resourceForkSize() {
        return 0;
    }

    @Override
    public String rootlessPath() {
        String path = fo.getName().getPath();
        // Cuts the root's path off the front. For example, with root /dir and file /dir/sub/x.txt,
        // the cut leaves /sub/x.txt, and then sub/x.txt. The root itself gives an empty string;
        // Math.min guards a path shorter than the root's.
        return path.substring(Math.min(path.length(), root.getName().getPath().length())).replaceFirst("^/", "");
    }

    /**
     * @return the VFS scheme, such as <code>zip</code> for the root and entries of a zip archive
     */
    @Override
    public String scheme() {
        return fo.getName().getScheme();
    }

    @Override
    public void setAttributes(int attributes) throws IOException {
        // Only the snapshot changes; nothing reaches the file system, and the next updateFileInfo
        // reads the real attributes again.
        fileInfo = fileInfo.cloneUsingNewAttributes(attributes);
    }

    /**
     * Of the given info, only the modification time can be set on a VFS file.
     */
    @Override
    public void setFileInfo(FileInfo fileInfo) throws IOException {
        setLastModifiedTime(fileInfo.lastModifiedTime());
    }

    @Override
    public void setHidden(boolean hidden) throws IOException {
    }

    @Override
    public void setLastModifiedTime(long time) throws IOException {
        // Providers that can't set times keep their own. The refresh that follows reads back
        // whatever time the file really has.
        if (fo.getFileSystem().hasCapability(Capability.SET_LAST_MODIFIED_FILE)) {
            fo.getContent().setLastModifiedTime(time);
        }
        updateFileInfo();
    }

    @Override
    public boolean setWritable(boolean writable) throws IOException {
        // No VFS call is made when the snapshot already shows the requested state. The second
        // argument limits the change to the owner.
        if (fileInfo.isWritable() == writable) {
            return false;
        }
        boolean changed = fo.setWritable(writable, true);
        updateFileInfo();
        return changed;
    }

    @Override
    public long size() {
        return fileInfo.size();
    }

    @Override
    public String toString() {
        return getDisplayUri();
    }

    @Override
    public void updateFileInfo() {
        try {
            // readInfo reads what VFS has cached, so the cache is refreshed first; if the refresh
            // fails, the snapshot is still rebuilt from the old cache.
            fo.refresh();
        } catch (FileSystemException ex) {
            LOG.warn("Couldn't refresh " + getDisplayUri(), ex);
        }
        fileInfo = readInfo(fo, name());
    }
}
