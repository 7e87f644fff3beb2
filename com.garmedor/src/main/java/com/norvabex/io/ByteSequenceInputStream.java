/*
 * Streams an IByteSequence from a read position, and mark and reset return to a saved position.
 * mark and pos both start at 0, so reset before any mark rewinds to the beginning.
 */
package com.norvabex.io;

import java.io.InputStream;

/**
 * Reads a byte sequence from its beginning.
 */
public class ByteSequenceInputStream extends InputStream {

    private int mark;

    private int pos;

    private final IByteSequence sequence;

    public ByteSequenceInputStream(IByteSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public int available() {
        return sequence.length() - pos;
    }

    public IByteSequence getSequence() {
        return sequence;
    }

    @Override
    public synchronized void mark(int readLimit) {
        mark = pos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int read() {
        // Masked to 0..255 so that a stored byte of -1 is not taken for the end of the stream.
        return pos < sequence.length() ? sequence.byteAt(pos++) & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        int n = Math.min(len, sequence.length() - pos);
        if (n <= 0) {
            // A request for zero bytes returns 0 even at the end, as InputStream requires;
            // otherwise -1 signals the end.
            return len == 0 ? 0 : -1;
        }
        sequence.get(pos, n, b, off);
        pos += n;
        return n;
    }

    @Override
    public synchronized void reset() {
        pos = mark;
    }

    @Override
    public long skip(long n) {
        // Clamped to the bytes left, and to 0 for a negative n.
        long k = Math.max(0, Math.min(n, sequence.length() - pos));
        pos += (int) k;
        return k;
    }
}
