package com.garmedor.image.internal;

/**
 * One pass over the tiles to paint for a request.
 */
public interface ITileList {

    /** The context of the request. */
    Context context();

    boolean hasNextTile();

    /**
     * @throws IndexOutOfBoundsException when there is no next tile
     */
    Tile nextTile() throws IndexOutOfBoundsException;

    /** Whether a background has to be painted under the image, as it can be transparent or still missing. */
    boolean shouldPaintBackground();
}
