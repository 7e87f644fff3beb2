/*
 * Logs JAI tile events (cancelled, failed, computed) with the tile's x and y indices, using the
 * logger held by AdapterTrace.
 */
package com.garmedor.image.internal;

import com.norvabex.util.logging.Logger;

import java.awt.image.Raster;

import javax.media.jai.PlanarImage;
import javax.media.jai.TileComputationListener;
import javax.media.jai.TileRequest;

public class TileComputationAdapter extends AdapterTrace implements TileComputationListener {

public TileComputationAdapter(final String sourceDescriptor, final Logger logger) {
    super(sourceDescriptor, logger, TileComputationAdapter.class);
}

@Override
public void tileCancelled(final Object eventSource, final TileRequest[] requests, final PlanarImage image, final int tileX, final int tileY) {
    // The check skips building the message string when info logging is off.
    if (logger.isInfoEnabled()) {
        logger.info("  Cancelled " + tileX + "x" + tileY);
    }
}

@Override
public void tileComputationFailure(final Object eventSource, final TileRequest[] requests, final PlanarImage image, final int tileX, final int tileY, final Throwable situation) {
    // The failure message appends the throwable's string form, not its stack trace.
    if (logger.isInfoEnabled()) {
        logger.info("  Failure " + tileX + "x" + tileY + ": " + situation);
    }
}

@Override
public void tileComputed(final Object eventSource, final TileRequest[] requests, final PlanarImage image, final int tileX, final int tileY, final Raster tile) {
    if (logger.isInfoEnabled()) {
        logger.info("  Computed " + tileX + "x" + tileY);
    }
}
}
