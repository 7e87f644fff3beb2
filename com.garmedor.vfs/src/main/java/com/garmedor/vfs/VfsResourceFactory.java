package com.garmedor.vfs;

import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.norvabex.io.FileType;
import com.norvabex.io.IFile;
import com.norvabex.io.VfsHelper;
import com.norvabex.io.VfsUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.url.UrlFileProvider;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Resources of remote servers (http, ftp, sftp) and inside archives (zip, jar, tar, gz, bz2),
 * through Apache Commons VFS; registered as com.garmedor.vfs.vfsResourceFactory. An archive
 * given by its local path opens as the folder of its entries.
 */
public class VfsResourceFactory extends ResourceFactory {

    private static VfsResourceFactory factory;

    private static StandardFileSystemManager manager;

    /** The modification time of each archive when its entries were read, by archive root URI. */
    private static final Map<String, Long> archiveTimes = new ConcurrentHashMap<>();

    public static VfsResourceFactory getInstance() {
        return factory;
    }

    /**
     * The providers are loaded through the VFS bundle's own class loader, which sees the
     * protocol libraries it imports.
     */
    static synchronized FileSystemManager manager() throws FileSystemException {
        if (manager == null) {
            StandardFileSystemManager fsm = new StandardFileSystemManager();
            fsm.setClassLoader(StandardFileSystemManager.class.getClassLoader());
            fsm.init();
            // Without the optional http client library, http is read through java.net.URL
            for (String scheme : new String[] { VfsHelper.HTTP, VfsHelper.HTTPS }) {
                if (!fsm.hasProvider(scheme)) {
                    fsm.addProvider(scheme, new UrlFileProvider());
                }
            }
            manager = fsm;
        }
        return manager;
    }

    /**
     * The VFS scheme of an archive path: tgz and tbz2 for compressed tars, jar for war and ear,
     * else the extension (zip, jar, tar, gz, bz2, tgz, tbz2).
     */
    static String archiveScheme(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".tar.gz")) {
            return VfsHelper.TGZ;
        }
        if (lower.endsWith(".tar.bz2")) {
            return VfsHelper.TBZ2;
        }
        String ext = lower.substring(lower.lastIndexOf('.') + 1);
        return ext.equals("war") || ext.equals(VfsHelper.EAR) ? VfsHelper.JAR : ext;
    }

    public VfsResourceFactory() {
        factory = this;
    }

    @Override
    public IResource createResource(UriInfo uriInfo, boolean createNew, boolean followLinks) throws IOException {
        String uri = uriInfo.uri();
        FileObject fo = resolve(uriInfo);
        // VFS keeps the files it resolved: a file opened again is read anew
        fo.refresh();
        if (!fo.exists()) {
            if (!createNew) {
                throw new FileNotFoundException(fo.getPublicURIString());
            }
            if (uriInfo.fileType().isFolder()) {
                fo.createFolder();
            } else {
                fo.createFile();
            }
        }
        VfsFile file = new VfsFile(fo, fo, uri);
        if (file.isDirectory(followLinks)) {
            return new VfsFolderResource(file, null, followLinks, false);
        }
        return new VfsFileResource(file, null, uriInfo.contentType(), followLinks);
    }

    @Override
    public IResourceDialog createResourceWindow(Role role, boolean type, boolean multiple, String caption, IPreferenceStore prefs, UriInfo uriInfo) {
        return new VfsResourceDialog(type, caption, uriInfo);
    }

    @Override
    public FileType getResourceType(UriInfo uriInfo) throws IOException {
        return resolve(uriInfo).getType().hasChildren() ? FileType.FOLDER : FileType.FILE;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * Opens a local archive path as the root of its entries; a URI with a scheme is resolved as
     * it is, with the user, passive mode and SSH key that the URI info holds.
     */
    private FileObject resolve(UriInfo uriInfo) throws FileSystemException {
        String uri = uriInfo.uri();
        if (!VfsUtil.hasVfsScheme(uri)) {
            FileObject archive = manager().toFileObject(new File(uri));
            long time = archive.getContent().getLastModifiedTime();
            FileObject root = manager().createFileSystem(archiveScheme(uri), archive);
            // VFS keeps an archive's entries once read: a rewritten archive is read anew
            Long read = archiveTimes.put(root.getName().getURI(), time);
            if (read != null && read != time) {
                manager().closeFileSystem(root.getFileSystem());
                root = manager().createFileSystem(archiveScheme(uri), archive);
            }
            return root;
        }
        FileSystemOptions opts = new FileSystemOptions();
        if (!uriInfo.username().isEmpty()) {
            DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts,
                    new StaticUserAuthenticator(null, uriInfo.username(), uriInfo.password()));
        }
        String scheme = VfsHelper.extractScheme(uri);
        if (scheme.equals(VfsHelper.FTP)) {
            FtpFileSystemConfigBuilder.getInstance().setPassiveMode(opts, uriInfo.isPassiveMode());
        } else if (scheme.equals(VfsHelper.SFTP)) {
            SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, uriInfo.isUserDirRoot());
            if (!uriInfo.sshKey().isEmpty()) {
                SftpFileSystemConfigBuilder.getInstance().setIdentityProvider(opts, new IdentityInfo(
                        new File(uriInfo.sshKey()), uriInfo.sshPassphrase().getBytes(StandardCharsets.UTF_8)));
            }
        }
        return manager().resolveFile(uri, opts);
    }

    @Override
    public IFile resolveFile(UriInfo uriInfo) throws NullPointerException, IOException {
        FileObject fo = resolve(uriInfo);
        return new VfsFile(fo, fo, uriInfo.uri());
    }

    @Override
    public boolean resourceExists(UriInfo uriInfo) {
        try {
            return resolve(uriInfo).exists();
        } catch (FileSystemException ex) {
            return false;
        }
    }
}
