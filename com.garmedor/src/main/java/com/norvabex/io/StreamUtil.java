package com.norvabex.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stream helpers.
 */
public final class StreamUtil {

    /**
     * Closes a stream, reader, writer or other resource, ignoring <code>null</code> and any
     * failure to close.
     */
    public static void closeSilently(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                // ignored: nothing can be done about a failed close
            }
        }
    }

    /**
     * Appends up to <code>maxCharCount</code> characters of a UTF-8 text file.
     *
     * @return <code>true</code> if the whole file was appended, <code>false</code> if it was cut
     */
    public static boolean readFromFile(File file, int maxCharCount, StringBuilder sb) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            char[] buf = new char[8192];
            int left = maxCharCount;
            int read;
            while (left > 0 && (read = reader.read(buf, 0, Math.min(buf.length, left))) != -1) {
                sb.append(buf, 0, read);
                left -= read;
            }
            return reader.read() == -1;
        }
    }

    private StreamUtil() {}
}
