package com.norvabex.io;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the program's temporary files in one folder and removes the stale ones.
 */
public final class TempFileBoss {

    private static final TempFileBoss INSTANCE = new TempFileBoss();

    private static final Logger LOG = LoggerFactory.getLogger(TempFileBoss.class);

    public static TempFileBoss getInstance() {
        return INSTANCE;
    }

    private final File folder = new File(System.getProperty("java.io.tmpdir"),
            "garmedor-" + System.getProperty("user.name"));

    private TempFileBoss() {}

    /**
     * Creates an empty temporary file that is deleted when the program ends.
     */
    public File createTempFile(String prefix, String suffix) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Couldn't create folder " + folder);
        }
        File file = File.createTempFile(prefix, suffix, folder);
        file.deleteOnExit();
        return file;
    }

    /**
     * Deletes the temporary files that are older than the given age.
     *
     * @param maxAge age in milliseconds; 0 deletes all that are left, as at start-up
     */
    public void revalidate(long maxAge) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - maxAge;
        for (File file : files) {
            if (file.isFile() && file.lastModified() <= limit && !file.delete()) {
                LOG.warn("Couldn't delete temporary file " + file);
            }
        }
    }
}
