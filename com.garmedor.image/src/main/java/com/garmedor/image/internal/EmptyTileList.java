package com.garmedor.image.internal;

/**
 * A request with nothing to paint yet: the canvas shows the background until the tiles come.
 */
final class EmptyTileList implements ITileList {

    private final Context context;

    EmptyTileList(Context context) {
        this.context = context;
    }

    @Override
    public Context context() {
        return context;
    }

    @Override
    public boolean hasNextTile() {
        return false;
    }

    @Override
    public Tile nextTile() throws IndexOutOfBoundsException {
        throw new IndexOutOfBoundsException("No tiles");
    }

    @Override
    public boolean shouldPaintBackground() {
        return true;
    }

    @Override
    public String toString() {
        return "empty, context=" + context;
    }
}
