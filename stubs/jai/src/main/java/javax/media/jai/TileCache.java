/*
 * Stand-in for javax.media.jai.TileCache of Java Advanced Imaging (not served by any registry):
 * computed tiles by owner image and tile index, least recently used ones dropped beyond the
 * memory capacity.
 */
package javax.media.jai;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In Java Advanced Imaging, TileCache is an interface, with its own implementation behind it. Here
 * it is a concrete class that keeps the tiles itself and evicts them in access order. It has no
 * tile metrics and no cost-based eviction.
 */
public class TileCache {

    private record Key(RenderedImage owner, int tileX, int tileY) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.owner == owner && k.tileX == tileX && k.tileY == tileY;
        }

        @Override
        public int hashCode() {
            return (System.identityHashCode(owner) * 31 + tileX) * 31 + tileY;
        }
    }

    private final LinkedHashMap<Key, Raster> tiles = new LinkedHashMap<>(64, 0.75f, true);
    private long memoryCapacity = 16L * 1024 * 1024;
    private long memoryUsed;

    private static long sizeOf(Raster tile) {
        DataBuffer db = tile.getDataBuffer();
        return (long) db.getSize() * db.getNumBanks() * DataBuffer.getDataTypeSize(db.getDataType()) / 8;
    }

    public synchronized Raster getTile(RenderedImage owner, int tileX, int tileY) {
        return tiles.get(new Key(owner, tileX, tileY));
    }

    public synchronized void add(RenderedImage owner, int tileX, int tileY, Raster tile) {
        Raster old = tiles.put(new Key(owner, tileX, tileY), tile);
        if (old != null)
            memoryUsed -= sizeOf(old);
        memoryUsed += sizeOf(tile);
        trim();
    }

    public synchronized void removeTiles(RenderedImage owner) {
        for (Iterator<Map.Entry<Key, Raster>> it = tiles.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Key, Raster> entry = it.next();
            if (entry.getKey().owner == owner) {
                memoryUsed -= sizeOf(entry.getValue());
                it.remove();
            }
        }
    }

    public synchronized void setMemoryCapacity(long memoryCapacity) {
        if (memoryCapacity < 0)
            throw new IllegalArgumentException("memoryCapacity " + memoryCapacity);
        this.memoryCapacity = memoryCapacity;
        trim();
    }

    public synchronized long getMemoryCapacity() {
        return memoryCapacity;
    }

    private void trim() {
        for (Iterator<Raster> it = tiles.values().iterator(); memoryUsed > memoryCapacity && it.hasNext();) {
            memoryUsed -= sizeOf(it.next());
            it.remove();
        }
    }
}
