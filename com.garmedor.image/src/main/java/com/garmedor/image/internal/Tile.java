package com.garmedor.image.internal;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

/**
 * A tile to paint: the part of the raster (relative to the raster's corner) and where it goes in
 * the context (canvas coordinates at the context's origin).
 */
public final class Tile {

    private final Raster raster;
    private final ColorModel colorModel;
    private final Rectangle rcImage;
    private final Rectangle rcContext;
    private final Context context;
    private final Point index;

    public Tile(Raster raster, ColorModel colorModel, Rectangle rcImage, Rectangle rcContext, Context context,
            Point index) {
        this.raster = raster;
        this.colorModel = colorModel;
        this.rcImage = rcImage;
        this.rcContext = rcContext;
        this.context = context;
        this.index = index;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public Raster getRaster() {
        return raster;
    }

    /** A copy of the painted part of the raster, relative to the raster's corner. */
    public Rectangle getRectImage() {
        return new Rectangle(rcImage);
    }

    /** A copy of the target rectangle at the origin of the request. */
    public Rectangle getRectContext() {
        return new Rectangle(rcContext);
    }

    /** The target rectangle moved to another origin, as after scrolling. */
    public Rectangle getRectContext(Point origin) {
        Point originContext = context.getOrigin();
        Rectangle rc = getRectContext();
        rc.translate(origin.x - originContext.x, origin.y - originContext.y);
        return rc;
    }

    @Override
    public String toString() {
        return "index=" + index.x + "x" + index.y + ", image=" + rcImage.x + "," + rcImage.y + " "
                + rcImage.width + "x" + rcImage.height + ", context=" + rcContext.x + "," + rcContext.y + " "
                + rcContext.width + "x" + rcContext.height;
    }
}
