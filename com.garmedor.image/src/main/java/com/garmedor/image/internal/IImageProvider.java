package com.garmedor.image.internal;

/**
 * Provides the tiles of an image for painting: tiles at hand are returned at once, the others are
 * computed in the background and handed to the requesting listener.
 */
public interface IImageProvider {

    void addTileListener(ITileListener listener) throws NullPointerException;

    void dispose();

    /** Descriptor of the full resolution image. */
    ImageInfo info();

    void removeTileListener(ITileListener listener) throws NullPointerException;

    /** Tiles of the context's region; the requestor is told later of those still to compute. */
    ITileList requestTiles(ITileListener requestor, Context context);
}
