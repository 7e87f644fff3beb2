package com.garmedor.image.internal;

/**
 * Told of tiles which were requested deferred and are computed now; may be called from a worker
 * thread.
 */
public interface ITileListener {

    void processTilesComplete(ITileList tileList);
}
