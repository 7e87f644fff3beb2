/*
 * Stand-in for javax.media.jai.TileRequest of Java Advanced Imaging (not served by any registry):
 * the tiles queued by PlanarImage.queueTiles, computed one by one on the shared background
 * scheduler threads; each outcome goes to the listeners registered at queueing time.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.Raster;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class TileRequest {

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    /** Two daemon threads, as JAI's default scheduler parallelism. */
    private static final ExecutorService SCHEDULER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "JAI tile scheduler " + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private final PlanarImage image;
    private final Point[] tiles;
    private final TileComputationListener[] listeners;
    private final Set<Point> cancelled = ConcurrentHashMap.newKeySet();
    private volatile boolean cancelledAll;

    TileRequest(PlanarImage image, Point[] tiles, TileComputationListener[] listeners) {
        this.image = image;
        this.tiles = tiles.clone();
        this.listeners = listeners != null ? listeners : new TileComputationListener[0];
    }

    void start() {
        for (Point tile : tiles) {
            Point index = new Point(tile);
            SCHEDULER.execute(() -> compute(index));
        }
    }

    public PlanarImage getImage() {
        return image;
    }

    public Point[] getTileIndices() {
        return tiles.clone();
    }

    /** Tiles not yet computed are dropped and reported as cancelled; null cancels all. */
    public void cancelTiles(Point[] tileIndices) {
        if (tileIndices == null) {
            cancelledAll = true;
        } else {
            for (Point index : tileIndices)
                cancelled.add(new Point(index));
        }
    }

    private void compute(Point index) {
        TileRequest[] requests = { this };
        if (cancelledAll || cancelled.contains(index)) {
            for (TileComputationListener listener : listeners)
                listener.tileCancelled(this, requests, image, index.x, index.y);
            return;
        }
        Raster tile;
        try {
            tile = image.getTile(index.x, index.y);
        } catch (RuntimeException | Error ex) {
            for (TileComputationListener listener : listeners)
                listener.tileComputationFailure(this, requests, image, index.x, index.y, ex);
            return;
        }
        for (TileComputationListener listener : listeners)
            listener.tileComputed(this, requests, image, index.x, index.y, tile);
    }
}
