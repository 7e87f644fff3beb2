/*
 * Represents a local file or folder through a cached FileInfo snapshot. Most getters read that
 * snapshot, not the disk. The path is rebuilt on each call from the subclass's parentPath plus the
 * snapshot's name, and disk operations use a new java.io.File built from it. Setters push a
 * modified copy of the snapshot to IO.fileSystem() and then replace the field, while
 * updateFileInfo re-reads it from disk. listFiles creates children through LocalFileFactory with
 * this file as their parent, forming the chain that child paths are built from.
 */
package com.garmedor.internal.resources.local;

import com.norvabex.StringUtil;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileInfoEx;
import com.norvabex.io.IFile;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.io.Principal;
import com.norvabex.io.StreamUtil;
import com.norvabex.io.UriInfoKey;
import com.norvabex.util.Checker;
import com.norvabex.util.DateFormatUtil;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

abstract class LocalFile implements IFile {

    /**
     * Debug stream wrapper that logs a stack trace when the stream is opened and again when it is
     * closed.
     */
    private static final class InputStreamWrapper extends FilterInputStream {

        private final String name;

        InputStreamWrapper(InputStream in) {
            super(in);
            // The identity hash of the wrapped stream pairs each "+++" open line with its "---"
            // close line.
            this.name = " InStream @" + System.identityHashCode(in);
            LOG.warn("+++ " + name, new Exception());
        }

        @Override
        public void close() throws IOException {
            LOG.warn("--- " + name, new Exception());
            super.close();
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(LocalFile.class);

    /**
     * Captured once when the class loads, so updateFileInfo's debug line ignores later log-level
     * changes, unlike the live checks elsewhere.
     */
    private static final boolean LOG_DBG = LOG.isDebugEnabled();

    private static final boolean WRAP_STREAM = false;

    /**
     * Replaced as a whole by the setters and updateFileInfo. The shown code never changes it in
     * place.
     */
    private volatile FileInfo fileInfo;

    /**
     * When null, constructPath treats this file as having no parent.
     */
    private final IFile parent;

    LocalFile(FileInfo fileInfo, IFile parent) {
        this.fileInfo = Checker.notNull(fileInfo, "fileInfo");
        this.parent = parent;
    }

    /**
     * Joins the parent path and the name, adding a separator only when one is missing. For
     * example, "/home/u" with "a.txt" gives "/home/u/a.txt", while "C:\" with "a.txt" gives
     * "C:\a.txt". With an empty parent path, the result is "" for a rootless request with no
     * parent, and otherwise just the name.
     */
    private String constructPath(boolean rootless) {
        String parentPath = parentPath(rootless);
        String name = getName();
        if (!StringUtil.isEmpty(parentPath)) {
            if (!parentPath.endsWith(File.separator)) {
                return parentPath + File.separator + name;
            }
            return parentPath + name;
        }
        return rootless && parent == null ? "" : name;
    }

    /**
     * Only a FileInfoEx carries a creation time. A plain FileInfo falls back to the last-modified
     * time.
     */
    @Override
    public long createdTime() {
        if (fileInfo instanceof FileInfoEx) {
            return ((FileInfoEx) fileInfo).createdTime();
        }
        return fileInfo.lastModifiedTime();
    }

    /**
     * When the file system can read links and this entry is a link, the stream holds the link's
     * own data from readSymbolicLinkData, not the target's content.
     */
    @Override
    public InputStream createInputStream(boolean buffered) throws IOException {
        IFileSystem fs = IO.fileSystem();
        if (fs.isReadSymbolicLinkSupported() && isSymbolicLink()) {
            byte[] data = fs.readSymbolicLinkData(getPath());
            return new ByteArrayInputStream(data);
        }
        InputStream is = new FileInputStream(file());
        if (buffered) {
            // If wrapping fails, the opened file stream is closed before rethrowing, so the
            // descriptor is not left open.
            try {
                is = new BufferedInputStream(is);
            } catch (RuntimeException | Error ex) {
                StreamUtil.closeSilently(is);
                throw ex;
            }
        }
        return is;
    }

    @Override
    public void createNewFile() throws IOException {
        file().createNewFile();
    }

    @Override
    public OutputStream createOutputStream(boolean buffered) throws IOException {
        OutputStream os = new FileOutputStream(file());
        if (buffered) {
            try {
                // Same close-on-failure guard as in createInputStream.
                os = new BufferedOutputStream(os);
            } catch (RuntimeException | Error ex) {
                StreamUtil.closeSilently(os);
                throw ex;
            }
        }
        return os;
    }

    /**
     * Creates the link at this file's path, pointing where srcFile's own link points. srcFile must
     * itself be a link, as readSymbolicLink asserts. The directory flag comes from srcFile with
     * links followed.
     */
    @Override
    public void createSymbolicLink(IFile srcFile) throws IOException {
        String linkPath = getPath();
        String targetPath = srcFile.readSymbolicLink();
        boolean directory = srcFile.isDirectory(true);
        IO.fileSystem().createSymbolicLink(new File(linkPath), targetPath, directory);
        // The link's file info is re-read from disk at the link's own path.
        updateFileInfo();
    }

    @Override
    public boolean delete() {
        return file().delete();
    }

    @Override
    public boolean exists() {
        return file().exists();
    }

    /**
     * A new File is built from the current path on every call, so it reflects the latest name in
     * the snapshot.
     */
    public File file() {
        return new File(getPath());
    }

    @Override
    public int getAttributes() {
        return getFileInfo().attributes();
    }

    @Override
    public String getDisplayUri() {
        return getUri();
    }

    /**
     * Logs at info level on every call and returns the cached snapshot without touching the disk.
     */
    @Override
    public FileInfo getFileInfo() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Get file info: " + fileInfo + " of " + this);
        }
        return fileInfo;
    }

    /**
     * A group is only available from a FileInfoEx. If the name lookup fails, a Principal holding
     * the raw group ID is returned instead. A plain FileInfo gives null.
     */
    @Override
    public IPrincipal getGroup() {
        if (fileInfo instanceof FileInfoEx fiex) {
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
        long time = fileInfo.lastModifiedTime();
        if (LOG.isInfoEnabled()) {
            LOG.info("Get last modified " + DateFormatUtil.formatTechnical(time) + " of " + this);
        }
        return time;
    }

    @Override
    public String getName() {
        return fileInfo.name();
    }

    /**
     * Same rules as getGroup, but for the owning user ID.
     */
    @Override
    public IPrincipal getOwner() {
        if (fileInfo instanceof FileInfoEx fiex) {
            try {
                return IO.fileSystem().getUser(fiex.getUid());
            } catch (IOException ex) {
                LOG.error("Couldn't get user name from user ID", ex);
                return new Principal(fiex.getUid());
            }
        }
        return null;
    }

    /**
     * The parent URI is the parent's full, non-rootless path.
     */
    @Override
    public String getParentUri() {
        return parentPath(false);
    }

    @Override
    public String getPath() {
        return constructPath(false);
    }

    @Override
    public String getUri() {
        return getPath();
    }

    /**
     * For a link with followLinks set, the disk is asked through File.isDirectory, which follows
     * the link. Otherwise the cached snapshot answers.
     */
    @Override
    public boolean isDirectory(boolean followLinks) {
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
        return IO.fileSystem().isMoveToTrashSupported();
    }

    @Override
    public boolean isReadable() {
        return fileInfo.isReadable();
    }

    /**
     * True when the path has no parent component, as for "/" and also for a bare relative name
     * such as "a".
     */
    public boolean isRoot() {
        if (file().getParentFile() == null) {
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

    /**
     * Uses the last-accessed time from a FileInfoEx, falling back to the last-modified time.
     */
    @Override
    public long lastOpenedTime() {
        if (fileInfo instanceof FileInfoEx) {
            return ((FileInfoEx) fileInfo).lastAccessedTime();
        }
        return fileInfo.lastModifiedTime();
    }

    /**
     * A null or empty listing returns the shared NO_FILES array. Otherwise the entries are added
     * to the per-thread debug counter, and each one is wrapped with this file as its parent.
     */
    @Override
    public IFile[] listFiles(int fieldMask, IProgressMonitor pm) throws IOException {
        FileInfo[] fileInfos = IO.fileSystem().listFileInfos(file(), fieldMask, pm, -1);
        int fileCount;
        IFile[] files;
        if (fileInfos == null || (fileCount = fileInfos.length) == 0) {
            files = NO_FILES;
        } else {
            LocalFileFactory.folderCompareListDebugAddLocal(fileCount);
            files = new IFile[fileCount];
            for (int fileIx = 0; fileIx < fileCount; fileIx++) {
                files[fileIx] = LocalFileFactory.createFile(fileInfos[fileIx], this);
            }
        }
        return files;
    }

    /**
     * File.mkdir returns false when the folder already exists as well as on failure, and both
     * cases become an IOException here.
     */
    @Override
    public void mkdir() throws IOException {
        boolean success = file().mkdir();
        if (!success) {
            throw new IOException("Couldn't create new folder: " + getPath());
        }
    }

    @Override
    public boolean moveToTrash() {
        return IO.fileSystem().delete(file(), true);
    }

    public IFile parent() {
        return parent;
    }

    protected abstract String parentPath(boolean rootless);

    /**
     * The assertion is checked only when assertions are enabled. Otherwise the call goes straight
     * to the file system.
     */
    @Override
    public String readSymbolicLink() throws IOException {
        IFileSystem fs = IO.fileSystem();
        assert fs.isReadSymbolicLinkSupported() && isSymbolicLink();
        return IO.fileSystem().readSymbolicLink(getPath());
    }

    /**
     * With move false, name is a bare name: the file is renamed to a sibling in the same parent,
     * and an existing sibling is rejected before anything changes. With move true, name is a full
     * path, and the file found there is moved onto this file's path. The parent in that case is
     * the folder that contains name.
     */
    @Override
    public void renameTo(String name, Map<UriInfoKey, Object> uriProps, boolean move) throws IOException {
        File newPath = new File(move ? name : getParentUri() + File.separator + name);
        if (!move && newPath.exists()) {
            String msg = NLS.bind("A resource named ''{0}'' already exists in this folder.\n\nPlease choose a different name.", name);
            throw new IOException(msg);
        }
        IFile _parent = move ? LocalFileFactory.createFile(newPath.getParentFile()) : parent;
        File _path = move ? newPath : file();
        // The parent folder is made writable for the rename when needed and set back afterwards,
        // whether or not the rename worked. The IOException is thrown only after that reset.
        boolean writable = _parent.isWritable();
        if (!writable) {
            _parent.setWritable(true);
        }
        boolean success = _path.renameTo(move ? file() : newPath);
        if (success) {
            if (move) {
                // A move reloads the snapshot from this path. A rename clones the snapshot under
                // the new name, and setFileInfo then finds the file under that name.
                updateFileInfo();
            } else {
                setFileInfo(fileInfo.cloneUsingNewName(name));
            }
        }
        if (!writable) {
            _parent.setWritable(false);
        }
        if (!success) {
            throw new IOException("Couldn't rename " + getPath() + " to " + newPath);
        }
    }

    /**
     * The given path is resolved relative to this file, and the result is attached to the given
     * parent.
     */
    @Override
    public IFile resolveFile(String path, IFile parent, boolean create) throws IOException {
        return LocalFileFactory.createFile(new File(file(), path), parent);
    }

    /**
     * On macOS, the resource fork is read through the "..namedfork/rsrc" pseudo-path, and
     * File.length gives 0 when it does not exist. Every other system reports 0.
     */
    @Override
    public long resourceForkSize() {
        long forkSize = 0;
        if (OS.OSX) {
            forkSize = new File(getPath() + "/..namedfork/rsrc").length();
        }
        return forkSize;
    }

    /**
     * Built with rootless parent paths. For example, a parent whose rootless path is "a" and a
     * name "b" give "a/b".
     */
    @Override
    public String rootlessPath() {
        String path = constructPath(true);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Local rootless path: " + path);
        }
        return path;
    }

    /**
     * Local files use an empty scheme.
     */
    @Override
    public String scheme() {
        return "";
    }

    @Override
    public void setAttributes(int attributes) throws IOException {
        setFileInfo(fileInfo.cloneUsingNewAttributes(attributes));
    }

    @Override
    public void setFileInfo(FileInfo fileInfo) throws IOException {
        // Use the file under the given name if it exists, otherwise the current path
        if (fileInfo == null) {
            throw new NullPointerException("fileInfo");
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Set file info: " + fileInfo + " of " + this);
        }
        // Looks first under the new info's name in this file's parent folder, so a file that was
        // just renamed is found. If nothing exists there, it falls back to the current path.
        File file = new File(parentPath(false) + File.separator + fileInfo.name());
        File realFile;
        if (file.exists()) {
            realFile = file;
        } else {
            realFile = file();
        }
        // Whether the source carries any attribute bits decides which of the two field masks is
        // applied.
        boolean srcHasAttr = fileInfo.attributes() != 0;
        int mask = srcHasAttr
                ? 127
                : 28;
        IO.fileSystem().setFileInfo(realFile, fileInfo, mask);
        // The info is read back from disk, so the snapshot holds what was actually set, not what
        // was requested. A mismatch is only logged, never thrown.
        FileInfo _fileInfo = IO.fileSystem().getFileInfo(realFile);
        if (srcHasAttr && file.exists() && !fileInfo.equalsSettable(_fileInfo)) {
            LOG.warn("Desired file info differs from set '" + realFile + "': " + fileInfo + " != " + _fileInfo + " mask=" + mask);
        }
        this.fileInfo = _fileInfo;
    }

    @Override
    public void setHidden(boolean hidden) throws IOException {
        // the hidden attribute is only set on Windows
        if (OS.WIN && fileInfo.isHidden() != hidden) {
            // Toggles bit 0x20 in the attributes. For example, 0x01 becomes 0x21 when hiding, and
            // 0x21 becomes 0x01 when showing. Nothing is written when the state already matches.
            int oldAttrib = fileInfo.attributes();
            int newAttrib = hidden
                    ? oldAttrib | 0x20
                    : oldAttrib & ~0x20;
            FileInfo _fileInfo = fileInfo.cloneUsingNewAttributes(newAttrib);
            IO.fileSystem().setFileInfo(file(), _fileInfo, 2);
            // The requested copy becomes the snapshot without being read back from disk.
            fileInfo = _fileInfo;
        }
    }

    @Override
    public void setLastModifiedTime(long time) throws IOException {
        FileInfo _fileInfo = fileInfo.cloneUsingNewLastModifiedTime(time);
        IO.fileSystem().setFileInfo(file(), _fileInfo, 4);
        fileInfo = _fileInfo;
    }

    /**
     * Returns false without writing anything when the state already matches. Otherwise it toggles
     * bit 0x20000, for example turning 0x0 into 0x20000, and returns true.
     */
    @Override
    public boolean setWritable(boolean writable) throws IOException {
        if (fileInfo.isWritable() != writable) {
            int oldAttr = fileInfo.attributes();
            int newAttr = writable
                    ? oldAttr | 0x20000
                    : oldAttr & ~0x20000;
            FileInfo _fileInfo = fileInfo.cloneUsingNewAttributes(newAttr);
            IO.fileSystem().setFileInfo(file(), _fileInfo, 1);
            fileInfo = _fileInfo;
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

    /**
     * Re-reads the info at the current path. If the read fails, it falls back to
     * FileInfo.createFromPath instead of throwing.
     */
    @Override
    public void updateFileInfo() {
        String path = getPath();
        File file = new File(path);
        FileInfo fileInfo;
        try {
            fileInfo = IO.fileSystem().getFileInfo(file);
        } catch (IOException ex) {
            LOG.warn("Couldn't get file info for " + path, ex);
            fileInfo = FileInfo.createFromPath(file);
        }
        if (LOG_DBG) {
            LOG.debug("Update file info: " + this.fileInfo + " to " + fileInfo);
        }
        this.fileInfo = fileInfo;
    }
}
