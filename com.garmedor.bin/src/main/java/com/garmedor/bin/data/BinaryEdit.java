package com.garmedor.bin.data;

/**
 * Represents a single byte modification (old -> new) at a given offset.
 */
final class BinaryEdit
{
    /**
     * Holds both values so undo can restore oldValue and redo can reapply newValue without reading
     * the source again.
     */
    final long offset;
    final byte oldValue;
    final byte newValue;

    BinaryEdit(long offset, byte oldValue, byte newValue)
    {
        this.offset = offset;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
