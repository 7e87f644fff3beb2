/*
 * Collects appended bytes into a list of arrays and reads ranges back across array boundaries
 * through the IByteSequence methods. append always writes at the current length and fills the
 * block it lands in before adding a new one, so every block but the last is full. get and byteAt
 * find a position by subtracting whole block lengths from it. The first block may be larger than
 * the others when an initial size is given.
 */
package com.norvabex.io;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A growing byte sequence kept in blocks, so that appending never copies what is already held.
 */
public class ByteBuffer implements IByteSequence {

    private final int blockSize;

    private final List<byte[]> blocks = new ArrayList<>();

    private int length;

    public ByteBuffer() {
        this(64 * 1024, 0);
    }

    /**
     * @param blockSize size of each block
     * @param initialSize expected length; the first block is made that large when it is bigger
     */
    public ByteBuffer(int blockSize, int initialSize) {
        // Clamped to at least 1 because a zero-length block would leave append copying nothing and
        // adding blocks forever.
        this.blockSize = Math.max(1, blockSize);
        if (initialSize > 0) {
            // With blockSize 65536 and initialSize 100000, the first block holds 100000 bytes, so
            // the expected data fits without a second block.
            blocks.add(new byte[Math.max(this.blockSize, initialSize)]);
        }
    }

    public void append(byte[] bytes, int offset, int count) {
        while (count > 0) {
            int pos = length;
            int blockIx = 0;
            // The scan starts again from block 0 on each pass. With blockSize 4 and 6 bytes
            // appended to an empty buffer, the first pass adds block 0 and copies 4 bytes. The
            // second pass skips block 0 (pos 4 becomes 0), adds block 1 and copies 2 bytes.
            while (blockIx < blocks.size() && pos >= blocks.get(blockIx).length) {
                pos -= blocks.get(blockIx).length;
                blockIx++;
            }
            if (blockIx == blocks.size()) {
                blocks.add(new byte[blockSize]);
                pos = 0;
            }
            byte[] block = blocks.get(blockIx);
            int n = Math.min(count, block.length - pos);
            System.arraycopy(bytes, offset, block, pos, n);
            offset += n;
            count -= n;
            length += n;
        }
    }

    @Override
    public byte byteAt(int index) {
        byte[] one = new byte[1];
        get(index, 1, one, 0);
        return one[0];
    }

    @Override
    public void get(int offset, int count, byte[] dst, int dstOffset) {
        // Checks the range against the bytes written, not the capacity of the blocks, so unwritten
        // space in the last block is never returned.
        if (offset < 0 || count < 0 || offset + count > length) {
            throw new IndexOutOfBoundsException("get " + offset + "+" + count + " of " + length);
        }
        int blockIx = 0;
        while (count > 0) {
            byte[] block = blocks.get(blockIx);
            // Skips whole blocks until offset falls inside one. After the first copy offset is 0,
            // so later blocks are read from their start.
            if (offset >= block.length) {
                offset -= block.length;
                blockIx++;
                continue;
            }
            int n = Math.min(count, block.length - offset);
            System.arraycopy(block, offset, dst, dstOffset, n);
            dstOffset += n;
            count -= n;
            offset = 0;
            blockIx++;
        }
    }

    @Override
    public int length() {
        return length;
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[length];
        get(0, length, bytes, 0);
        return bytes;
    }

    @Override
    public String toString() {
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }
}
