package com.norvabex.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Reads a stream that can be read only once (such as a remote file) into a temporary file, so
 * that any number of readers can each get their own stream on the same data.
 */
public class CachedInputStreamSynchronizer implements Closeable {

    private final File cache;

    /**
     * Reads the source to its end and closes it.
     *
     * @param source the stream to cache
     * @param tempFiles where the cache file is made
     * @param length the source's length in bytes, or -1 if unknown
     */
    public CachedInputStreamSynchronizer(InputStream source, TempFileBoss tempFiles, long length) throws IOException {
        cache = tempFiles.createTempFile("cis", ".tmp");
        try (InputStream is = source; OutputStream os = Files.newOutputStream(cache.toPath())) {
            long copied = is.transferTo(os);
            if (length >= 0 && copied != length) {
                throw new IOException("Read " + copied + " of " + length + " bytes");
            }
        } catch (IOException ex) {
            cache.delete();
            throw ex;
        }
    }

    /**
     * Deletes the cached data; streams created before may no longer read.
     */
    @Override
    public void close() {
        cache.delete();
    }

    /**
     * @return a new stream on the cached data, from its beginning
     */
    public InputStream createStream() throws IOException {
        return new FileInputStream(cache);
    }
}
