/*
 * Gives a read-only view of a base source with a map of byte edits laid over it. Each read fetches
 * the base bytes, then overwrites every offset that has an edit entry; the size always comes from
 * the base source.
 */
package com.garmedor.bin.data;

import java.util.Map;
import java.util.NavigableMap;

public final class BinaryDocumentSnapshot implements IBinaryDataSource
{
    private final IBinaryDataSource original;
    private final NavigableMap<Long, Byte> frozenEdits;

    BinaryDocumentSnapshot(IBinaryDataSource original, NavigableMap<Long, Byte> frozenEdits)
    {
        this.original = original;
        this.frozenEdits = frozenEdits;
    }

    @Override
    public long size()
    {
        return this.original.size();
    }

    @Override
    public byte[] read(long offset, int length)
    {
        var result = this.original.read(offset, length);

        // The range ends at the returned length, not the requested one, so a short read near the
        // end gets no edits past its last byte: offset 10 with 4 bytes returned covers only keys
        // 10 to 13.
        for (Map.Entry<Long, Byte> entry : this.frozenEdits.subMap(offset, true, offset + result.length, false).entrySet())
        {
            result[(int)(entry.getKey() - offset)] = entry.getValue();
        }

        return result;
    }

    public long frozenEditCount()
    {
        return this.frozenEdits.size();
    }
}
