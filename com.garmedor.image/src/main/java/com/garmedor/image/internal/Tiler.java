/*
 * Maps pixel rectangles of a JAI tiled image onto ranges of tile indices and expands those ranges
 * into lists of tile positions. The grid geometry (offset, tile size, first and last valid tile
 * index per axis) is taken once from the image or passed in, and checked. Tile ranges travel as
 * Insets whose top, left, bottom and right hold the first and last tile row and column, inclusive.
 * tileToPaint ties the steps together: tilesToPaint clips the pixel rectangle to a tile range,
 * computePointsForIndices lists it row by row, and computeTilesExtend adds the surrounding ring
 * marked as extended.
 */
package com.garmedor.image.internal;

import com.norvabex.util.logging.ToString;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.media.jai.PlanarImage;

/**
 * Conversion between image points (pixels) and image tiles.
 */
final class Tiler {
    /**
     * {@link TileIndex} is a reference to tile in image.
     */
    static final class TileIndex implements ToString.IToStringSimple {
        /**
         * Marks tiles from the ring around the requested range; equals and hashCode ignore it, so
         * a regular and an extended index at the same position compare equal.
         */
        public final boolean isExtend;
        public final int x, y;

        TileIndex(final int x, final int y, final boolean isExtend) {
            this.x = x;
            this.y = y;
            this.isExtend = isExtend;
        }

        TileIndex(final Point index, final boolean isExtend) {
            this(index.x, index.y, isExtend);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final TileIndex tileIndex = (TileIndex) o;
            return equalsTo(tileIndex.x, tileIndex.y);
        }

        public boolean equalsTo(final int x, final int y) {
            return this.x == x && this.y == y;
        }

        public boolean equalsTo(final Point index) {
            return equalsTo(index.x, index.y);
        }

        public Point getLocation() {
            return new Point(this.x, this.y);
        }

        @Override
        public int hashCode() {
            // Uses only x and y, matching equals; index (2,3) hashes to 31*2+3 = 65.
            int result = this.x;
            result = 31 * result + this.y;
            return result;
        }

        @Override
        public String toString() {
            return this.x + "x" + this.y + (this.isExtend ? "[Ext]" : "");
        }
    }

    private static final Point[] EMPTY_TILE_ARRAY = new Point[0];

    /**
     * Counts are inclusive: left 1, right 3, top 0, bottom 1 gives 3x2 = 6 points ordered
     * (1,0),(2,0),(3,0),(1,1),(2,1),(3,1).
     */
    public static final Point[] computePointsForIndices(final Insets tileRange) {
        final int countX = tileRange.right - tileRange.left + 1;
        final int countY = tileRange.bottom - tileRange.top + 1;
        if ((countX < 0) || (countY < 0)) {
            throw new IllegalArgumentException("Invalid limits " + tileRange);
        }
        // A range one short of a single tile, such as right == left - 1, counts zero and yields
        // the shared empty array; anything narrower is rejected above.
        if ((countX == 0) || (countY == 0)) {
            return EMPTY_TILE_ARRAY;
        }

        final Point[] tileIndices = new Point[countX * countY];
        int indexOffset = 0;
        for (int tileY = tileRange.top; tileY <= tileRange.bottom; tileY++) {
            for (int tileX = tileRange.left; tileX <= tileRange.right; tileX++) {
                tileIndices[indexOffset++] = new Point(tileX, tileY);
            }
        }
        return tileIndices;
    }

    /**
     * Keeps the collection's iteration order but drops the isExtend flag; an empty collection
     * gives the shared empty array.
     */
    static final Point[] listToArray(final Collection<TileIndex> indexes) throws NullPointerException {
        if (indexes.size() <= 0) {
            return EMPTY_TILE_ARRAY;
        }

        final Point[] outList = new Point[indexes.size()];
        int pos = 0;
        for (final TileIndex tileIndex : indexes) {
            outList[pos++] = tileIndex.getLocation();
        }
        return outList;
    }

    public final int maxTileX, maxTileY, minTileX, minTileY;
    public final int tileGridXOffset, tileGridYOffset;
    public final int tileHeight, tileWidth;

    Tiler(final int tileGridXOffset, final int tileGridYOffset,
          final int tileWidth, final int tileHeight,
          final int minTileX, final int maxTileX,
          final int minTileY, final int maxTileY) {
        super();

        // Tile sizes must be positive and each min no greater than its max, so tileCountX and
        // tileCountY are always at least 1.
        if (tileWidth <= 0) {
            throw new IllegalArgumentException("tileWidth <= 0");
        }
        if (tileHeight <= 0) {
            throw new IllegalArgumentException("tileHeight <= 0");
        }
        if (minTileX > maxTileX) {
            throw new IllegalArgumentException("X range " + minTileX + "-" + maxTileX);
        }
        if (minTileY > maxTileY) {
            throw new IllegalArgumentException("Y range " + minTileY + "-" + maxTileY);
        }

        this.tileGridXOffset = tileGridXOffset;
        this.tileGridYOffset = tileGridYOffset;

        this.tileHeight = tileHeight;
        this.tileWidth = tileWidth;

        this.maxTileX = maxTileX;
        this.minTileX = minTileX;

        this.maxTileY = maxTileY;
        this.minTileY = minTileY;
    }

    /**
     * Copies the grid geometry from the image; geometry that fails the checks above throws
     * IllegalArgumentException.
     */
    public Tiler(final PlanarImage image) {
        this(
                image.getTileGridXOffset(), image.getTileGridYOffset(),
                image.getTileWidth(), image.getTileHeight(),
                image.getMinTileX(), image.getMaxTileX(),
                image.getMinTileY(), image.getMaxTileY()
        );
    }

    /**
     * Return tile indexes of most near tiles to specified tiles range.
     *
     * @param tileRange tile range to extend tiles set to.
     * @param extend    number of tiles to extend in each direction
     * @return array of tiles (Length &gt;= 0).
     */
    public Point[] computeTilesExtend(final Insets tileRange, final Insets extend) {
        // Compute expanded range
        final Insets newRange = extendTileRange(tileRange, extend);
        // Clamping to the image can leave the range no wider and no taller, for example when the
        // requested range already touches every image edge; then there is no ring to add.
        if ((newRange.right - newRange.left <= tileRange.right - tileRange.left) && (newRange.bottom - newRange.top <= tileRange.bottom - tileRange.top)) {
            return EMPTY_TILE_ARRAY;
        }
        // Example: range top 1, left 1, bottom 1, right 1 with extend 1 on every side in a 0..5
        // grid becomes 0..2 both ways, giving 3 top points, 2 middle points and 3 bottom points, 8
        // in all.
        final List<Point> list = new LinkedList<>();
        // Top part
        for (int y = newRange.top; y < tileRange.top; y++) {
            for (int x = newRange.left; x <= newRange.right; x++) {
                list.add(new Point(x, y));
            }
        }
        // Middle part
        if (newRange.right - newRange.left > tileRange.right - tileRange.left) { // no-equality to skip empty middle part
            for (int y = tileRange.top; y <= tileRange.bottom; y++) {
                // Part to left
                for (int x = newRange.left; x < tileRange.left; x++) {
                    list.add(new Point(x, y));
                }
                // Part to right
                for (int x = tileRange.right + 1; x <= newRange.right; x++) {
                    list.add(new Point(x, y));
                }
            }
        }
        // Bottom part
        for (int y = tileRange.bottom + 1; y <= newRange.bottom; y++) {
            for (int x = newRange.left; x <= newRange.right; x++) {
                list.add(new Point(x, y));
            }
        }

        assert list.size() > 0;
        return list.toArray(new Point[list.size()]);
    }

    /**
     * Extends specified oldRange by the specified newRange (limited to image range as well).
     *
     * @param oldRange current range to extend.
     * @param newRange amount of tiles to extend in all directions
     * @return <code>new Insets()</code> cloned and extended rectangle (oldRange is not modified)
     * @throws AssertionError if oldRange is null and assertions are enabled.
     */
    private Insets extendTileRange(final Insets oldRange, final Insets newRange) {
        assert oldRange != null;
        // Each side moves outward by its own extend amount and is clamped to the valid tiles; with
        // left 0, extend left 2 and minTileX 0, left stays 0. Insets takes its arguments in the
        // order top, left, bottom, right.
        return new Insets(Math.max(this.minTileY, oldRange.top - newRange.top),
                Math.max(this.minTileX, oldRange.left - newRange.left),
                Math.min(this.maxTileY, oldRange.bottom + newRange.bottom),
                Math.min(this.maxTileX, oldRange.right + newRange.right));
    }

    /**
     * Inclusive count: indices 0..3 give 4 tiles.
     */
    public int tileCountX() {
        return this.maxTileX - this.minTileX + 1;
    }

    public int tileCountY() {
        return this.maxTileY - this.minTileY + 1;
    }

    /**
     * Converts the first and the last covered pixel (x + width - 1) to tile indices and then
     * clamps them to the valid tiles. With tile width 256, grid offset 0, x 300 and width 300,
     * pixels 300 and 599 fall in tiles 1 and 2. Only the low sides are raised to the minimum and
     * only the high sides lowered to the maximum, so a rectangle wholly outside the image can
     * leave the first index past the last.
     */
    public Insets tilesToPaint(final Rectangle rcPaint) {
        if (rcPaint.isEmpty()) {
            throw new IllegalArgumentException("Empty rcPaint " + rcPaint);
        }

        // Limit the tile range to the valid tiles of the image
        int pixLeft = PlanarImage.XToTileX(rcPaint.x, this.tileGridXOffset, this.tileWidth);
        if (pixLeft < this.minTileX) {
            pixLeft = this.minTileX;
        }

        int pixTop = PlanarImage.YToTileY(rcPaint.y, this.tileGridYOffset, this.tileHeight);
        if (pixTop < this.minTileY) {
            pixTop = this.minTileY;
        }

        int pixRight = PlanarImage.XToTileX(rcPaint.x + rcPaint.width - 1, this.tileGridXOffset, this.tileWidth);
        if (pixRight > this.maxTileX) {
            pixRight = this.maxTileX;
        }

        int pixBottom = PlanarImage.YToTileY(rcPaint.y + rcPaint.height - 1, this.tileGridYOffset, this.tileHeight);
        if (pixBottom > this.maxTileY) {
            pixBottom = this.maxTileY;
        }

        return new Insets(pixTop, pixLeft, pixBottom, pixRight);
    }

    /**
     * Compute list of tiles for issued paint rectangle.
     *
     * @param rcReqImage current redraw layout
     * @param extendRange extend number of tile to add to the final list
     * @return Collection of {@link TileIndex}
     */
    public final Collection<TileIndex> tileToPaint(final Rectangle rcReqImage, final Insets extendRange) {
        // An empty rectangle throws here. Regular tiles come first in row order, followed by
        // extended ones; a null extendRange adds none, and a range with no tiles returns an
        // immutable empty list.
        final Insets tileRange = tilesToPaint(rcReqImage);

        // Selected tiles
        final Point[] listTileIx = Tiler.computePointsForIndices(tileRange);
        if (listTileIx.length <= 0) {
            return Collections.emptyList();
        }

        final Collection<TileIndex> list = new LinkedList<>();
        for (final Point indexCur : listTileIx) {
            list.add(new TileIndex(indexCur, false));
        }

        // Surrounding tiles from the extended range
        if (extendRange != null) {
            final Point[] listTileExtend = computeTilesExtend(tileRange, extendRange);
            for (final Point indexCur : listTileExtend) {
                list.add(new TileIndex(indexCur, true));
            }
        }

        return list;
    }

    /**
     * Converts a single coordinate without clamping, so the index can lie outside
     * minTileX..maxTileX, unlike tilesToPaint.
     */
    public int tileXFromPixelX(final int x) {
        return PlanarImage.XToTileX(x, this.tileGridXOffset, this.tileWidth);
    }

    public int tileYFromPixelY(final int y) {
        return PlanarImage.YToTileY(y, this.tileGridYOffset, this.tileHeight);
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        str.append("size=").append(this.tileWidth).append("x").append(this.tileHeight);
        str.append(", grid=").append(this.tileGridXOffset).append("x").append(this.tileGridYOffset);
        str.append(", min=").append(this.minTileX).append("x").append(this.minTileY);
        str.append(", max=").append(this.maxTileX).append("x").append(this.maxTileY);
        return str.toString();
    }
}
