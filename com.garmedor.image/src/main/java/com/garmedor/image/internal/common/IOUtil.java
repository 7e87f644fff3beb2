package com.garmedor.image.internal.common;

import com.garmedor.image.internal.ImageLog;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.ImageInputStream;

/**
 * Utility class for IO operations.
 */
public final class IOUtil {

    /**
     * Extract data from a file.
     * 
     * @param file
     *            File handle
     * @param offset
     *            Offset within the file where to read
     * @param length
     *            Data length to read
     * @return The data read
     * @throws IOException
     *             If failure
     */
    public static final byte[] readData(File file, int offset, int length) throws IOException {
        // Offset is not checked against the file size. A file shorter than offset + length ends
        // with EOFException.
        if (offset < 0 || length < 0) {
            throw new IllegalArgumentException("Invalid offset/length: " + offset + "/" + length);
        }

        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // A zero length still opens the file, so a missing file throws before an empty array
            // is returned.
            if (length == 0) {
                return new byte[0];
            }

            // The skipBytes result is not checked; if it skips fewer bytes, the read starts
            // earlier than offset.
            raf.skipBytes(offset);

            byte[] buf = new byte[length];
            // read may return fewer bytes than asked, so the loop keeps going until length bytes
            // are filled.
            for (int pos = 0, read; pos < length; pos += read) {
                read = raf.read(buf, pos, length - pos);
                if (read < 0) {
                    throw new EOFException("Unexpected end of file: " + file);
                }
            }
            return buf;
        } finally {
            closeSilent(raf);
        }
    }

    /**
     * Saves data to a file.
     * 
     * @param data
     *            Data to save
     * @param file
     *            Destination file handle
     * @param offset
     *            Offset within the data where to start
     * @param length
     *            Data length to save
     * @throws IOException
     *             If failure
     */
    public static final void saveData(byte[] data, File file, int offset, int length) throws IOException, NullPointerException, IllegalArgumentException {
        if (data == null) {
            throw new NullPointerException("data");
        }

        if (offset < 0 || offset > length) {
            throw new IllegalArgumentException("Invalid offset/length: " + offset + "/" + length);
        }

        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            // Writes at the start of the file. Mode "rw" does not truncate, so older bytes past
            // length stay in place.
            raf.write(data, offset, length);
        } finally {
            raf.close();
        }
    }

    /**
     * Close a file handle (or stream) if provided.
     * 
     * @param closeable
     *            File handle (or stream)
     */
    public static final void closeSilent(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A close failure is logged and not thrown, so it never hides an earlier
                // exception.
                ImageLog.warn("Failed to close: " + closeable, e);
            }
        }
    }

    /**
     * This overload is needed because ImageInputStream is not Closeable in all Java versions.
     */
    public static void closeSilent(ImageInputStream iis) {
        if (iis != null) {
            try {
                iis.close();
            } catch (IOException e) {
                ImageLog.warn("Failed to close: " + iis, e);
            }
        }
    }

    /**
     * Private constructor
     */
    private IOUtil() {
    }
}
