package com.norvabex.io;

/**
 * A readable sequence of bytes held in memory.
 */
public interface IByteSequence {

    byte byteAt(int index);

    /**
     * Copies <code>length</code> bytes from <code>offset</code> into <code>dst</code> at
     * <code>dstOffset</code>.
     */
    void get(int offset, int length, byte[] dst, int dstOffset);

    int length();

    /**
     * @return the bytes decoded as UTF-8 text
     */
    @Override
    String toString();
}
