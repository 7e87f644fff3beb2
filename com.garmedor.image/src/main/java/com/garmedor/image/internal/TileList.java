/*
 * Walks a prepared collection of tile indices over a JAI image and hands out one tile per nextTile
 * call. For each index it fetches the raster, clips it to the requested image rectangle, and maps
 * that clipped part into context coordinates with the image-to-context scale and the context
 * origin. The iterator and the pos counter are the only state that changes, so hasNextTile should
 * be checked before each nextTile, which throws once the indices run out.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.ImageUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.util.Collection;
import java.util.Iterator;

import javax.media.jai.PlanarImage;

final class TileList implements ITileList {
    private static final Logger LOG = LoggerFactory.getLogger(TileList.class);
    private static final boolean CHECK_RECTS = false;
    private final Context context;
    private final Scale scaleImage2Context;
    private final Rectangle rcReqImage;
    private final PlanarImage image;
    private final Collection<Tiler.TileIndex> listTileIndex;
    private final Iterator<Tiler.TileIndex> it;
    /**
     * Counts tiles already returned; it is only reported in the exception message and toString and
     * never used to pick a tile.
     */
    private int pos;

    /**
     * Widens an empty rectangle in place when the scale is above Scale.NO: a zero width or height
     * becomes 1, so 0x5 turns into 1x5, while negative sizes stay as they are.
     */
    static final void fixRectangle(final Rectangle rcImage, final Scale scale) {
        if (rcImage.isEmpty() && (scale.compareTo(Scale.NO) > 0)) {
            if (rcImage.width == 0) {
                rcImage.width = 1;
            }
            if (rcImage.height == 0) {
                rcImage.height = 1;
            }
        }
    }

    TileList(final Context context,
             final Scale scaleImage2Context,
             final Rectangle rcReqImage,
             final PlanarImage image,
             final Collection<Tiler.TileIndex> listTileIndex) throws NullPointerException, IllegalArgumentException {
        super();
        // An empty collection is rejected, so every list starts with at least one tile;
        // Tiler.tileToPaint can return an empty list, which callers must not pass here.
        if (listTileIndex.size() <= 0) {
            throw new IllegalArgumentException("listTileIndex <= 0");
        }

        this.context = context;
        this.scaleImage2Context = scaleImage2Context;
        this.rcReqImage = rcReqImage;
        this.image = image;
        this.listTileIndex = listTileIndex;
        this.it = listTileIndex.iterator();
        this.pos = 0;
    }

    @Override
    public Context context() {
        return this.context;
    }

    private ColorModel getColorModel() {
        return this.image.getColorModel();
    }

    @Override
    public boolean hasNextTile() {
        return it.hasNext();
    }

    @Override
    public Tile nextTile() throws IndexOutOfBoundsException {
        if (!this.it.hasNext()) {
            throw new IndexOutOfBoundsException("No more tiles: " + this.pos + "/" + listTileIndex.size());
        }

        final Tiler.TileIndex indexCur = this.it.next();
        final Raster raster = this.image.getTile(indexCur.x, indexCur.y);

        final Rectangle rcTileInImage = raster.getBounds();
        // Without overlap the intersection gets a zero or negative width or height; for tile
        // bounds (256,0,256,256) and request (300,10,100,100) it is (300,10,100,100).
        final Rectangle rcTileReqInImage = rcTileInImage.intersection(rcReqImage);

        // Must run before rcTileReqInImage is shifted below, since the scale maps image
        // coordinates; that later shift turns the example into (44,10,100,100), relative to the
        // tile.
        final Rectangle rcTileReqInContext = this.scaleImage2Context.multiply(rcTileReqInImage);
        final Point ptOrigin = this.context.getOrigin();
        rcTileReqInContext.translate(ptOrigin.x, ptOrigin.y);
        // Make relative to rcTileInImage
        rcTileReqInImage.translate(-rcTileInImage.x, -rcTileInImage.y);

        final Tile tile = new Tile(raster, getColorModel(),
                rcTileReqInImage, rcTileReqInContext,
                this.context,
                indexCur.getLocation());

        if (LOG.isInfoEnabled()) {
            LOG.info(new ToString().append("Returns tile", tile)
                    .append(", on", indexCur)
                    .append(", context", this.context)
                    .appendID(" of image", this.image)
                    .toString());
        }

        // Incremented only after the tile was built, so a failing getTile leaves the count
        // unchanged.
        this.pos += 1;
        return tile;
    }

    @Override
    public boolean shouldPaintBackground() {
        // A background is needed only when the image's color model can hold transparent pixels.
        return ImageUtil.hasTransparency(getColorModel());
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("context=").append(this.context);
        b.append(", scale=").append(this.scaleImage2Context);
        b.append(", rectImage=").append(this.rcReqImage);
        b.append(", image=").append(this.image);
        b.append(", indexes=").append(this.listTileIndex);
        b.append(", pos=").append(this.pos);
        return b.toString();
    }
}
