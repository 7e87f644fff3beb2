package com.norvabex.net;

import com.norvabex.util.ModuleInfo;

import java.net.URL;
import java.util.Objects;

import org.osgi.framework.Version;

/**
 * An update offered by the update service: a version of the program for one system and CPU, where
 * to download it and what changed.
 */
public final class DownloadFile {

    private final String arch;

    private final URL changesUrl;

    private final Version fileVersion;

    private final boolean forceUpdate;

    private final String os;

    private final String sha256;

    private final long size;

    private final URL url;

    public DownloadFile(Version fileVersion, URL url, URL changesUrl, String os, String arch, long size,
            String sha256, boolean forceUpdate) {
        this.fileVersion = fileVersion;
        this.url = url;
        this.changesUrl = changesUrl;
        this.os = os;
        this.arch = arch;
        this.size = size;
        this.sha256 = sha256;
        this.forceUpdate = forceUpdate;
    }

    public String getArch() {
        return arch;
    }

    public URL getChangesUrl() {
        return changesUrl;
    }

    /**
     * @return the name of the file at the download URL
     */
    public String getFileName() {
        String path = url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Version getFileVersion() {
        return fileVersion;
    }

    public String getOs() {
        return os;
    }

    /**
     * @return the SHA-256 digest of the file in hex, or <code>null</code> if not given
     */
    public String getSha256() {
        return sha256;
    }

    /**
     * @return the size in bytes, or -1 if not given
     */
    public long getSize() {
        return size;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * @return <code>true</code> if this is a newer version of the running module, for its system
     *         and CPU
     */
    public boolean isForModuleUpdate(ModuleInfo module) {
        return fileVersion.compareTo(module.getModuleVersion()) > 0
                && os.equals(HttpSubmitter.normalizeUpdateApiOs(module.getOsFamily().toProto()))
                && arch.equals(HttpSubmitter.normalizeUpdateApiArch(module.getOsArch().toProto()));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DownloadFile other && fileVersion.equals(other.fileVersion)
                && url.toString().equals(other.url.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileVersion, url.toString());
    }

    @Override
    public String toString() {
        return "DownloadFile[" + fileVersion + " " + os + "/" + arch + " " + url + "]";
    }
}
