package com.norvabex.io;

import java.util.Locale;
import java.util.Set;

/**
 * Tells local paths from URIs served by a virtual file system (remote servers, archives).
 */
public final class VfsUtil {

    /** Extensions and schemes of archives that a file system provider opens like a folder. */
    private static final Set<String> ARCHIVES = Set.of("zip", "jar", "war", "ear", "gz", "tgz", "tar", "bz2", "tbz2");

    /**
     * @return <code>true</code> if the path's extension names an archive that can be browsed
     */
    public static boolean hasArchiveExtension(String path) {
        return path != null && isArchiveExtension(FileHelper.getExtension(path));
    }

    /**
     * @return <code>true</code> if the URI names a remote scheme such as sftp:// or smb://
     */
    public static boolean hasRemoteScheme(String uri) {
        return VfsHelper.hasRemoteProtocol(uri);
    }

    /**
     * @return <code>true</code> if the URI is not a plain local path: it has a scheme other than
     *         <code>file</code> (archive or remote); a Windows drive letter is no scheme
     */
    public static boolean hasVfsScheme(String uri) {
        if (uri == null) {
            return false;
        }
        int colon = uri.indexOf(':');
        if (colon < 2) {
            return false;
        }
        String scheme = uri.substring(0, colon).toLowerCase(Locale.ROOT);
        if (!scheme.matches("[a-z][a-z0-9+.-]*") || scheme.equals(VfsHelper.FILE)) {
            return false;
        }
        return ARCHIVES.contains(scheme) || uri.startsWith("://", colon);
    }

    /**
     * @return <code>true</code> if the extension (or scheme) names an archive that can be browsed
     */
    public static boolean isArchiveExtension(String extension) {
        return extension != null && ARCHIVES.contains(extension.toLowerCase(Locale.ROOT));
    }

    private VfsUtil() {}
}
