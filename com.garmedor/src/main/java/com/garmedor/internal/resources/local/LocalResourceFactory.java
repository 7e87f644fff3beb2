/*
 * Creates local file and folder resources from UriInfo paths and answers type, existence and
 * case-sensitivity questions through the platform file system. createResource reads the file info,
 * can create a missing file or folder, returns a folder resource for directories, and otherwise a
 * file resource, optionally for a symbolic link's target. The constructor stores itself in a
 * static field that getInstance returns, so the most recently built factory is the one resources
 * use. Case sensitivity is read once from the Eclipse local file system when the class loads.
 */
package com.garmedor.internal.resources.local;

import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.ILocalResourceDialog;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileType;
import com.norvabex.io.IFile;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.io.UrlEx;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Factory to create Local Resources from FileInfos and FileInfos from paths.
 * 
 *
 */
public class LocalResourceFactory extends ResourceFactory {

    /** Whether the local file system is case sensitive **/
    public static final boolean caseSensitive;

    private static final Logger LOG;

    /**
     * Overwritten by every constructor call; the last instance built wins.
     */
    private static LocalResourceFactory factory;

    static {
        caseSensitive = (EFS.getLocalFileSystem()).isCaseSensitive();

        LOG = LoggerFactory.getLogger(LocalResourceFactory.class);
    }

    /**
     * Returns null until a factory has been constructed.
     */
    public static LocalResourceFactory getInstance() {
        return factory;
    }

    /** Constructor
     * 
     */
    public LocalResourceFactory() {
        factory = this;
    }

    @Override
    public IResource createResource(UriInfo uriInfo, boolean createNew, boolean followLinks) throws IOException {

        String path = uriInfo.uri();
        UrlEx urlEx = null;

        try {
            File file = new File(path);
            FileInfo fi = null;
            IFileSystem fs = IO.fileSystem();
            try {
                // A lookup failure ends the call unless createNew is set; in that case fi stays
                // null and the missing entry is created below.
                fi = fs.getFileInfo(file);
            } catch (IOException ex) {
                if (!createNew) {
                    LOG.warn("LocalResourceFactory#createResource()", ex);
                    throw ex;
                }
            }

            // mkdir creates only the last path segment, and createNewFile fails on an existing
            // file, so either false result becomes an IOException.
            if (createNew && fi == null) {
                boolean success = false;
                if (uriInfo.fileType().isFolder()) {
                    success = file.mkdir();
                } else {
                    // createNewFile returns false if already exists and true if it created one.
                    success = file.createNewFile();
                }

                if (!success) {
                    throw new IOException("Cannot create " + path);
                }
                // Reads the info again so the checks below see the newly created entry.
                fi = fs.getFileInfo(file);
            }

            // Directories become folder resources that are never marked excluded; the link
            // handling below applies only to non-directories.
            if (fi != null && fi.isDirectory()) {
                return new LocalFolderResource(file, followLinks, false);
            }

            // Deal with Symbolic links

            if (followLinks && fs.isReadSymbolicLinkSupported()) {
                // The resource then wraps the path the link points to instead of the link itself.
                if (fi.isSymbolicLink()) {
                    String target = fs.readSymbolicLink(path);
                    file = new File(target);
                }
            }

            return new LocalFileResource(file, uriInfo.contentType(), followLinks);
        } finally {
            if (urlEx != null) {
                urlEx.allowSecureAccess(false);
                urlEx.release();
            }
        }
    }

    @Override
    public ILocalResourceDialog createResourceWindow(Role role, boolean fileDialog, boolean open, String roleName, IPreferenceStore prefs, UriInfo mruUriInfo) {
        // Each call builds a new dialog bound to the given preferences and most-recent URI.
        return new LocalResourceDialog(role, fileDialog, open, roleName, prefs, mruUriInfo);
    }

    @Override
    public FileType getResourceType(UriInfo uriInfo) throws IOException {
        FileInfo fi = IO.fileSystem().getFileInfo(new File(uriInfo.uri()));
        // Any entry that is not a directory is reported as a file; lookup failures propagate.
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
        // Existence means only that the lookup succeeded; any IOException reads as absent.
        try {
            IO.fileSystem().getFileInfo(new File(uriInfo.uri()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
