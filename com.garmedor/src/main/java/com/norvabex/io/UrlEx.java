package com.norvabex.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A lasting reference to a local file (a bookmark) and the access granted through it. Where the
 * system has no sandbox, as here, the bookmark is the file's URI and access needs no grant.
 */
public final class UrlEx {

    /**
     * @throws IOException if the file does not exist
     */
    public static UrlEx fromPath(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("The file \u201c" + file.getName() + "\u201d couldn\u2019t be opened.");
        }
        return new UrlEx(file);
    }

    private final File file;

    private UrlEx(File file) {
        this.file = file;
    }

    /**
     * Nothing to grant or revoke without a sandbox.
     */
    public boolean allowSecureAccess(boolean allow) {
        return true;
    }

    public void release() {
    }

    public byte[] toBookmark() {
        return file.toURI().toString().getBytes(StandardCharsets.UTF_8);
    }
}
