/*
 * Carries out the file operations with plain NIO for the platform file systems that extend it:
 * comparing, copying, moving, deleting, listing, reading links, and reading and writing file info.
 * readFileInfo builds an attribute word from the basic attributes plus either the unix or the DOS
 * view, and setFileInfo writes the same word back; the two mode converters translate its
 * permission bits. Extended reads also fill the user and group name maps, which getUser and
 * getGroup then consult, so a name is only known after a file owned by that id has been read with
 * extended fields. Optional operations first pass checkSupported, while the trash and storage
 * listeners are left to subclasses.
 */
package com.norvabex.internal.io;

import com.norvabex.interfaces.IPrincipal;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileInfoEx;
import com.norvabex.io.IFile;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.Principal;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The file system operations in plain Java (NIO), for the platforms' file systems to build on.
 */
public abstract class BaseFileSystem extends AbstractFileSystem {

    /**
     * Receives the failures that are reported rather than thrown: failed deletes, failed renames
     * and refused owner changes.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BaseFileSystem.class);

    /**
     * One buffer size for comparing and copying; compareByteByByte relies on readNBytes filling
     * the whole buffer except at end of stream.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /** Field bits of file infos: permissions, other attributes, modification time. */
    private static final int F_PERMISSIONS = 1, F_ATTRIBUTES = 2, F_MODIFIED = 4, F_CREATED = 8, F_ACCESSED = 16,
            F_OWNER = 32, F_GROUP = 64;

    /**
     * Passed to attribute reads and writes so a link's own attributes are used rather than its
     * target's.
     */
    private static final LinkOption[] NOFOLLOW = { LinkOption.NOFOLLOW_LINKS };

    /** Names of users and groups by id, learned from the files read. */
    private final Map<Object, String> groupNames = new ConcurrentHashMap<>();

    /**
     * Filled by readFileInfo on extended reads, read by getUser; ids never seen fall back to their
     * string form.
     */
    private final Map<Object, String> userNames = new ConcurrentHashMap<>();

    /**
     * Decided once per instance from the default file system; it chooses between unix and DOS
     * attributes in both readFileInfo and setFileInfo.
     */
    private final boolean unixView = java.nio.file.FileSystems.getDefault().supportedFileAttributeViews().contains("unix");

    protected BaseFileSystem(EnumSet<Feature> features, int permissionMask) {
        super(features, permissionMask);
    }

    /**
     * Converts a Unix mode to the permission bits of the attribute word.
     */
    private static int modeToAttributes(int mode) {
        // Maps the nine rwx bits in order, from owner read 0x100 down to other execute 0x1, onto
        // 0x10000 upward; for example mode 0644 (0x1A4) has bits 0x100, 0x80, 0x20 and 0x4, which
        // give 0x10000, 0x20000, 0x80000 and 0x400000, so 0x4B0000.
        int attributes = 0;
        for (int i = 0; i < 9; i++) {
            if ((mode & (0x100 >> i)) != 0) {
                attributes |= 0x10000 << i;
            }
        }
        // The setuid, setgid and sticky bits 0x800, 0x400 and 0x200 go to 0x2000000, 0x4000000 and
        // 0x8000000.
        for (int i = 0; i < 3; i++) {
            if ((mode & (0x800 >> i)) != 0) {
                attributes |= 0x2000000 << i;
            }
        }
        return attributes;
    }

    /**
     * Converts the permission bits of the attribute word to a Unix mode.
     */
    private static int attributesToMode(int attributes) {
        // Exact inverse of modeToAttributes for these twelve bits; all other bits of the word are
        // dropped.
        int mode = 0;
        for (int i = 0; i < 9; i++) {
            if ((attributes & (0x10000 << i)) != 0) {
                mode |= 0x100 >> i;
            }
        }
        for (int i = 0; i < 3; i++) {
            if ((attributes & (0x2000000 << i)) != 0) {
                mode |= 0x800 >> i;
            }
        }
        return mode;
    }

    @Override
    public void addStorageListener(File file, IStorageListener listener) {
        // Where listeners are unsupported, adding and removing silently do nothing.
        if (isStorageListenerSupported()) {
            addStorageListenerImpl(file, listener);
        }
    }

    /**
     * Watches a file; platforms that can override this and the remove method.
     */
    protected void addStorageListenerImpl(File file, IStorageListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean compareByteByByte(File file1, File file2, IProgressMonitor pm) throws IOException {
        checkSupported(Feature.COMPARE_BB);
        // Files of different length are unequal without reading either of them.
        if (file1.length() != file2.length()) {
            return false;
        }
        try (InputStream is1 = Files.newInputStream(file1.toPath()); InputStream is2 = Files.newInputStream(file2.toPath())) {
            byte[] buf1 = new byte[BUFFER_SIZE];
            byte[] buf2 = new byte[BUFFER_SIZE];
            for (;;) {
                // A cancellation ends the comparison with false, the same answer as a difference.
                if (pm != null && pm.isCanceled()) {
                    return false;
                }
                // A read shorter than the buffer means end of stream; a 128 KiB file takes two
                // full reads and then a third read of 0 bytes on each side, which compare equal
                // and return true.
                int n1 = is1.readNBytes(buf1, 0, BUFFER_SIZE);
                int n2 = is2.readNBytes(buf2, 0, BUFFER_SIZE);
                // Only the bytes read this round are compared, so leftovers from the previous
                // round never matter.
                if (n1 != n2 || !Arrays.equals(buf1, 0, n1, buf2, 0, n2)) {
                    return false;
                }
                if (n1 < BUFFER_SIZE) {
                    return true;
                }
            }
        }
    }

    /**
     * Copies the bytes, telling the monitor; a monitor that answers <code>false</code> cancels.
     */
    private static void copyStream(InputStream is, OutputStream os, ISyncProgressMonitor spm) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        int read;
        while ((read = is.read(buf)) != -1) {
            os.write(buf, 0, read);
            // The monitor gets the size of each chunk; a false answer or cancellation aborts with
            // InterruptedIOException, and the bytes already written stay in the destination.
            if (spm != null && (!spm.bytesTransferred(read) || spm.isCanceled())) {
                throw new InterruptedIOException("Copy canceled");
            }
        }
    }

    @Override
    public void copyFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException {
        // Both streams are closed before the info is copied, so the modification time is set after
        // the last write.
        try (InputStream is = srcFile.createInputStream(true); OutputStream os = dstFile.createOutputStream(true)) {
            copyStream(is, os, spm);
        }
        dstFile.setFileInfo(srcFile.getFileInfo());
    }

    @Override
    public void copyFile(String srcPath, String dstPath, ISyncProgressMonitor spm) throws IOException {
        File src = new File(srcPath);
        File dst = new File(dstPath);
        // Path variant: only permissions and modification time are copied, whatever else
        // getFileInfo read.
        try (InputStream is = Files.newInputStream(src.toPath()); OutputStream os = Files.newOutputStream(dst.toPath())) {
            copyStream(is, os, spm);
        }
        setFileInfo(dst, getFileInfo(src), F_PERMISSIONS | F_MODIFIED);
    }

    @Override
    public void createSymbolicLink(File link, String targetPath, boolean directory) throws IOException {
        checkSupported(Feature.CREATE_SYM_LINK);
        Files.createSymbolicLink(link.toPath(), link.toPath().getFileSystem().getPath(targetPath));
    }

    @Override
    public boolean delete(File file, boolean toTrash) {
        // The trash is used only when asked for and supported; otherwise the file is removed
        // permanently.
        if (toTrash && isMoveToTrashSupported()) {
            return deleteToTrash(file);
        }
        Path root = file.toPath();
        try {
            // Checked without following links, so a dangling link still counts as existing and is
            // deleted.
            if (!Files.exists(root, NOFOLLOW)) {
                return false;
            }
            // The walk does not follow links, so a link to a folder is deleted as a file and its
            // target's contents are untouched.
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    Files.delete(path);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
                    // A failure while listing a folder is rethrown and ends up in the catch below.
                    if (ex != null) {
                        throw ex;
                    }
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
            // True only when the whole tree is gone; a failure midway leaves the part already
            // deleted and returns false.
            return true;
        } catch (IOException ex) {
            LOG.warn("Couldn't delete " + file, ex);
            return false;
        }
    }

    /**
     * Moves a file to the trash; platforms with a trash override this.
     */
    protected boolean deleteToTrash(File file) {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileInfo getFileInfo(File file) throws IOException {
        checkSupported(Feature.GET_FILE_INFO);
        // File info is always read with the extended fields.
        return readFileInfo(file.toPath(), true);
    }

    @Override
    public IPrincipal getGroup(Object gid) throws IOException {
        checkSupported(Feature.GET_GROUP);
        // A gid never seen in an extended read, say 1000, gives a principal named "1000".
        String name = groupNames.get(gid);
        return new Principal(gid, name != null ? name : String.valueOf(gid));
    }

    @Override
    public Image getThumbnail(Display display, File file, int width, int height) {
        return null;
    }

    @Override
    public IPrincipal getUser(Object uid) throws IOException {
        checkSupported(Feature.GET_USER);
        String name = userNames.get(uid);
        return new Principal(uid, name != null ? name : String.valueOf(uid));
    }

    /**
     * Storage listeners are supported where a platform overrides {@link #addStorageListenerImpl}.
     */
    @Override
    public boolean isStorageListenerSupported() {
        // Walks from the runtime class up to, but not including, this class; a declaration of the
        // method in any class between counts, and the search runs on each add and remove.
        for (Class<?> c = getClass(); c != BaseFileSystem.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredMethod("addStorageListenerImpl", File.class, IStorageListener.class);
                return true;
            } catch (NoSuchMethodException ex) {
                // not declared in this class
            }
        }
        return false;
    }

    @Override
    public FileInfo[] listFileInfos(File folder, int fieldMask, IProgressMonitor pm, int maxCount) throws IOException {
        checkSupported(Feature.DIR_LIST);
        // Any requested field beyond the first three bits makes the listing extended; mask 7 gives
        // plain FileInfo objects, mask 32 (owner) gives FileInfoEx.
        boolean extended = (fieldMask & ~(F_PERMISSIONS | F_ATTRIBUTES | F_MODIFIED)) != 0;
        List<FileInfo> infos = new ArrayList<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(folder.toPath())) {
            for (Path child : children) {
                // A negative maxCount means no limit; cancellation returns the infos gathered so
                // far without an exception.
                if ((pm != null && pm.isCanceled()) || (maxCount >= 0 && infos.size() >= maxCount)) {
                    break;
                }
                try {
                    // A child removed between listing and reading is skipped.
                    infos.add(readFileInfo(child, extended));
                } catch (NoSuchFileException ex) {
                    // gone while listing
                }
            }
        }
        return infos.toArray(new FileInfo[infos.size()]);
    }

    @Override
    public void moveFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException {
        // A rename is tried only when both files are local; any failure falls back to copy and
        // delete.
        if (srcFile.isLocal() && dstFile.isLocal()) {
            try {
                Files.move(new File(srcFile.getPath()).toPath(), new File(dstFile.getPath()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                dstFile.updateFileInfo();
                if (spm != null) {
                    // After a rename the whole size is reported to the monitor as a single chunk.
                    spm.bytesTransferred(dstFile.size());
                }
                return;
            } catch (IOException ex) {
                LOG.info("Couldn't rename " + srcFile + ", copying it", ex);
            }
        }
        copyFile(srcFile, dstFile, spm);
        // The copy stays in place when the source can't be deleted afterwards.
        if (!srcFile.delete()) {
            throw new IOException("Couldn't delete " + srcFile.getPath() + " after copying it");
        }
    }

    /**
     * Reads the file info of a path without following a link, except that a link to a folder
     * counts as a folder.
     */
    private FileInfo readFileInfo(Path path, boolean extended) throws IOException {
        BasicFileAttributes basic = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW);
        Path fileName = path.getFileName();
        String name = fileName != null ? fileName.toString() : path.toString();
        int attributes = 0;
        // Bit 0x1 marks a folder; Files.isDirectory follows the link, so a link to a folder also
        // gets it, alongside the link bit 0x40.
        if (basic.isDirectory() || (basic.isSymbolicLink() && Files.isDirectory(path))) {
            attributes |= 0x1;
        }
        if (basic.isSymbolicLink()) {
            attributes |= 0x40;
        }
        Map<String, Object> unix = unixView ? Files.readAttributes(path, "unix:mode,uid,gid,owner,group", NOFOLLOW) : null;
        if (unix != null) {
            // On unix a leading dot makes a file hidden (0x20).
            if (name.startsWith(".")) {
                attributes |= 0x20;
            }
            attributes |= modeToAttributes((Integer) unix.get("mode")) & permissionMask();
        } else {
            DosFileAttributes dos = Files.readAttributes(path, DosFileAttributes.class, NOFOLLOW);
            attributes |= dos.isHidden() ? 0x20 : 0;
            attributes |= dos.isSystem() ? 0x80 : 0;
            attributes |= dos.isArchive() ? 0x100 : 0;
            // DOS files always get owner read and execute, and owner write only when not
            // read-only, before the platform mask is applied.
            attributes |= (0x10000 | 0x40000 | (dos.isReadOnly() ? 0 : 0x20000)) & permissionMask();
        }
        long size = basic.size();
        long modified = basic.lastModifiedTime().toMillis();
        // Without extended fields, owner, group and the access and creation times are neither read
        // nor cached.
        if (!extended) {
            return new FileInfo(name, attributes, size, modified);
        }
        Object uid = null;
        Object gid = null;
        if (unix != null) {
            uid = unix.get("uid");
            gid = unix.get("gid");
            // Caches the names as a side effect, so later getUser and getGroup calls can name
            // these ids.
            userNames.put(uid, ((UserPrincipal) unix.get("owner")).getName());
            groupNames.put(gid, ((GroupPrincipal) unix.get("group")).getName());
        }
        // On DOS the uid and gid stay null.
        return new FileInfoEx(name, attributes, size, modified, basic.lastAccessTime().toMillis(),
                basic.creationTime().toMillis(), uid, gid);
    }

    @Override
    public String readSymbolicLink(String path) throws IOException {
        checkSupported(Feature.READ_SYM_LINK);
        return Files.readSymbolicLink(new File(path).toPath()).toString();
    }

    @Override
    public byte[] readSymbolicLinkData(String path) throws IOException {
        // The link target text is returned as its UTF-8 bytes.
        return readSymbolicLink(path).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void removeStorageListener(File file, IStorageListener listener) {
        if (isStorageListenerSupported()) {
            removeStorageListenerImpl(file, listener);
        }
    }

    protected void removeStorageListenerImpl(File file, IStorageListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFileInfo(File file, FileInfo fileInfo, int fieldMask) throws IOException {
        checkSupported(Feature.SET_FILE_INFO);
        Path path = file.toPath();
        // The view does not follow links, so the times are set on a link itself.
        BasicFileAttributeView view = Files.getFileAttributeView(path, BasicFileAttributeView.class, NOFOLLOW);
        // Access and creation times can only come from a FileInfoEx; a plain FileInfo supplies the
        // modification time alone.
        FileInfoEx ex = fileInfo instanceof FileInfoEx fiex ? fiex : null;
        FileTime modified = (fieldMask & F_MODIFIED) != 0 ? FileTime.fromMillis(fileInfo.lastModifiedTime()) : null;
        FileTime accessed = ex != null && (fieldMask & F_ACCESSED) != 0 ? FileTime.fromMillis(ex.lastAccessedTime()) : null;
        FileTime created = ex != null && (fieldMask & F_CREATED) != 0 ? FileTime.fromMillis(ex.createdTime()) : null;
        // A null time passed to setTimes leaves that time unchanged.
        if (modified != null || accessed != null || created != null) {
            view.setTimes(modified, accessed, created);
        }
        boolean link = Files.isSymbolicLink(path);
        if (unixView) {
            // Owner and group are set only for extended infos that are not links.
            if (ex != null && !link) {
                setId(path, "unix:uid", ex.getUid(), fieldMask & F_OWNER);
                setId(path, "unix:gid", ex.getGid(), fieldMask & F_GROUP);
            }
            // Links have no permissions of their own.
            if ((fieldMask & F_PERMISSIONS) != 0 && !link) {
                // For example attributes 0x4B0000 give back mode 0644, provided the platform mask
                // keeps those bits.
                int mode = attributesToMode(fileInfo.attributes() & permissionMask());
                Files.setAttribute(path, "unix:mode", mode);
            }
        } else {
            // The hidden, system and archive flags are written only when F_ATTRIBUTES is
            // requested.
            if ((fieldMask & F_ATTRIBUTES) != 0) {
                Files.setAttribute(path, "dos:hidden", fileInfo.isHidden(), NOFOLLOW);
                Files.setAttribute(path, "dos:system", FileInfo.isSet(fileInfo.attributes(), 0x80), NOFOLLOW);
                Files.setAttribute(path, "dos:archive", FileInfo.isSet(fileInfo.attributes(), 0x100), NOFOLLOW);
            }
            if ((fieldMask & F_PERMISSIONS) != 0) {
                // Read-only is the inverse of the writable flag.
                Files.setAttribute(path, "dos:readonly", !fileInfo.isWritable(), NOFOLLOW);
            }
        }
    }

    /**
     * Sets the owner or group id where it is a number and differs; only a privileged user may, so
     * a refusal is logged and passed over.
     */
    private static void setId(Path path, String attribute, Object id, int field) {
        // Does nothing unless the field is requested and the id is an Integer.
        if (field == 0 || !(id instanceof Integer)) {
            return;
        }
        try {
            // Compares first so that an id which already matches is not written.
            if (!id.equals(Files.getAttribute(path, attribute, NOFOLLOW))) {
                Files.setAttribute(path, attribute, id, NOFOLLOW);
            }
        } catch (IOException ex) {
            // A refusal is logged at info level rather than thrown, so setFileInfo goes on with
            // the remaining fields.
            LOG.info("Couldn't set " + attribute + " of " + path + ": " + ex);
        }
    }
}
