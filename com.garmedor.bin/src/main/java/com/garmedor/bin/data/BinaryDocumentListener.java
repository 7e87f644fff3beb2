package com.garmedor.bin.data;

/**
 * Listener interface for binary document updates.
 */
public interface BinaryDocumentListener
{
    /**
     * Called whenever a byte changed.
     *
     * @param offset the changed byte offset
     */
    void byteChanged(long offset);

    /**
     * Called whenever the dirty state changed.
     *
     * @param dirty true if the document is dirty.
     */
    void dirtyChanged(boolean dirty);
}
