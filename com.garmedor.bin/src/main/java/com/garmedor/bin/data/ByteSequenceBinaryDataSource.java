package com.garmedor.bin.data;

import com.norvabex.io.IByteSequence;

/**
 * {@link IBinaryDataSource} implementation backed by {@link IByteSequence}.
 *
 * <p>This adapter allows reusing byte sequence implementations inside the {@code bin_viewer}
 * editor pipeline that requires random access reads.</p>
 *
 * <p><b>How it works:</b><br>
 * This adapter simply delegates all read operations to the sequence and only returns bytes
 * within the sequence's current length.</p>
 *
 * <p><b>Threading:</b><br>
 * Reads are delegated to the underlying sequence and are therefore as thread-safe as
 * the sequence implementation itself.</p>
 */
public final class ByteSequenceBinaryDataSource implements IBinaryDataSource
{
    /**
     * Backing byte sequence delegate.
     */
    private final IByteSequence sequence;

    /**
     * Creates a new source backed by the given byte sequence.
     *
     * @param sequence the backing byte sequence, must not be {@code null}.
     */
    public ByteSequenceBinaryDataSource(IByteSequence sequence)
    {
        if (sequence == null)
        {
            throw new NullPointerException("sequence");
        }
        this.sequence = sequence;
    }

    @Override
    public long size()
    {
        // The mask treats the int length as unsigned, so a negative length from the sequence would
        // be reported as a large size.
        return this.sequence.length() & 0xFFFFFFFFL;
    }

    @Override
    public byte[] read(long offset, int length)
    {
        int len = this.sequence.length();
        // As with the other sources, offset == length is accepted, so a read at EOF returns an
        // empty array.
        if (offset < 0 || offset > len)
        {
            throw new IndexOutOfBoundsException("read offset " + offset + " out of range [0, " + len + "]");
        }
        if (length < 0)
        {
            throw new IllegalArgumentException("read length " + length + " is negative");
        }

        // Only read what is actually available (similar to FileChannel.read()).
        int available = len - (int) offset;
        int toRead = Math.min(length, available);
        // Only a zero length request or a read at EOF reaches this branch.
        if (toRead <= 0)
        {
            return new byte[0];
        }

        byte[] dst = new byte[toRead];
        // Copies the bytes into a fresh array, so the caller may change the result.
        this.sequence.get((int) offset, toRead, dst, 0);
        return dst;
    }
}
