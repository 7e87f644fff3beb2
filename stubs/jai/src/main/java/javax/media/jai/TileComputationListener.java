/*
 * Stand-in for javax.media.jai.TileComputationListener of Java Advanced Imaging (not served by any
 * registry): told by the tile scheduler (TileRequest) of each queued tile's outcome.
 */
package javax.media.jai;

import java.awt.image.Raster;
import java.util.EventListener;

public interface TileComputationListener extends EventListener {

    void tileComputed(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY, Raster tile);

    void tileCancelled(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY);

    void tileComputationFailure(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY,
            Throwable situation);
}
