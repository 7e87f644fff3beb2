package com.garmedor.bin.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Read-only {@link IBinaryDataSource} implementation backed by a {@link FileChannel}.
 *
 * <p>This class provides random access reads without loading the complete file into memory.
 * It is intended for the base layer (original file content) of the {@code bin_viewer} module.</p>
 *
 * <p><b>Edits and save:</b><br>
 * Save operations are implemented in higher layers (e.g. by applying a sparse overlay of edited
 * bytes in memory and patching the file on disk). This source remains read-only.</p>
 *
 * <p><b>Threading:</b><br>
 * {@code read()} uses {@link FileChannel#read(java.nio.ByteBuffer, long)} with explicit offsets
 * and does not change the channel position. This avoids interference between concurrent reads.</p>
 *
 * <p><b>Lifecycle:</b><br>
 * This class owns the underlying channel and must be closed via {@link #close()}.</p>
 */
public final class FileChannelBinaryDataSource implements IBinaryDataSource, AutoCloseable
{
    /**
     * Open file channel used for random access reads.
     */
    private final FileChannel channel;

    /**
     * Total file size in bytes.
     */
    private final long size;

    /**
     * Creates a new source for the given file.
     *
     * @param path the file to open for reading, must not be {@code null}.
     * @throws UncheckedIOException if the file cannot be opened.
     */
    public FileChannelBinaryDataSource(Path path)
    {
        try
        {
            this.channel = FileChannel.open(path, StandardOpenOption.READ);
            // The size is taken once at open; later growth or shrinking of the file is not seen by
            // reads.
            this.size = this.channel.size();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot open binary data source: " + path, e);
        }
    }

    @Override
    public long size()
    {
        return this.size;
    }

    @Override
    public byte[] read(long offset, int length)
    {
        // Offset equal to size is allowed and gives an empty array, as the interface allows.
        if (offset < 0 || offset > this.size)
        {
            throw new IndexOutOfBoundsException("read offset " + offset + " out of range [0, " + this.size + "]");
        }
        if (length < 0)
        {
            throw new IllegalArgumentException("read length " + length + " is negative");
        }

        // Never read past EOF.
        int toRead = (int) Math.min(length, this.size - offset);
        if (toRead == 0)
        {
            return new byte[0];
        }

        ByteBuffer buffer = ByteBuffer.allocate(toRead);
        long position = offset;

        try
        {
            // FileChannel.read(dst, pos) may return fewer bytes than requested.
            // Loop until the buffer is full (can't exceed EOF because toRead is clamped).
            while (buffer.hasRemaining())
            {
                final int n = this.channel.read(buffer, position);

                if (n < 0)
                {
                    // EOF (should not happen if offset<=size and toRead clamped, but handle defensively).
                    break;
                }

                // The buffer advances by itself; the file position is tracked separately because
                // positional reads leave the channel position alone.
                position += n;
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Read failed at offset " + offset, e);
        }

        if (buffer.position() == toRead)
        {
            // The array is returned directly without copying because the buffer was freshly
            // allocated and is not reused.
            return buffer.array();
        }

        // Defensive fallback: return only the bytes actually read.
        // (Shouldn't happen in normal operation.)
        byte[] trimmed = new byte[buffer.position()];
        // A file that shrank after opening can end the loop early, giving fewer bytes than toRead.
        System.arraycopy(buffer.array(), 0, trimmed, 0, trimmed.length);
        return trimmed;
    }

    @Override
    public void close()
    {
        try
        {
            this.channel.close();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot close binary data source", e);
        }
    }
}
