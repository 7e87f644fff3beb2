package com.garmedor.bin.data;

import java.util.Arrays;

/**
 * In-memory {@link IBinaryDataSource} implementation backed by a {@code byte[]}.
 *
 * <p>
 * <b>Important:</b><br>
 * For very large files, prefer a file-backed implementation like {@code FileChannelBinaryDataSource}.
 * This class holds the complete file in memory.
 * </p>
 */
public final class MemoryBinaryDataSource implements IBinaryDataSource
{
    /** Backing byte array. */
    private final byte[] data;

    /**
     * Creates a memory-backed source.
     *
     * @param data byte array (not copied)
     */
    public MemoryBinaryDataSource(byte[] data)
    {
        // The array is not copied, so later changes by the caller show through reads and size.
        this.data = data;
    }

    @Override
    public long size()
    {
        return this.data.length;
    }

    @Override
    public byte[] read(long offset, int length)
    {
        // Offset equal to the length is accepted and gives an empty array.
        if (offset < 0 || offset > this.data.length)
        {
            throw new IndexOutOfBoundsException("read offset " + offset + " out of range [0, " + this.data.length + "]");
        }
        if (length < 0)
        {
            throw new IllegalArgumentException("read length " + length + " is negative");
        }

        int start = (int)offset;
        // Adding in long avoids int overflow; for example, offset 10 with length Integer.MAX_VALUE
        // clamps to the array length.
        int end = (int)Math.min((long)start + length, this.data.length);

        // copyOfRange returns a new array, so callers cannot alter the backing data through it.
        return Arrays.copyOfRange(this.data, start, end);
    }
}
