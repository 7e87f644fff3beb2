package com.garmedor.image.internal;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Parameters of one tile request: the display scale, the difference threshold, the requested
 * region and the image origin (both in canvas coordinates), and whether earlier requests for other
 * images may be cancelled.
 */
public final class Context {

    private final Scale scale;
    private final int threshold;
    private final Rectangle roi;
    private final Point origin;
    private final boolean canCancelRequests;

    public Context(Scale scale, int threshold, Rectangle roi, Point origin, boolean canCancelRequests) {
        if (scale == null)
            throw new NullPointerException("scale");
        this.scale = scale;
        this.threshold = threshold;
        this.roi = new Rectangle(roi);
        this.origin = new Point(origin);
        this.canCancelRequests = canCancelRequests;
    }

    public boolean canCancelRequests() {
        return canCancelRequests;
    }

    /** A copy of the image origin. */
    public Point getOrigin() {
        return new Point(origin);
    }

    /** A copy of the requested region. */
    public Rectangle getRoi() {
        return new Rectangle(roi);
    }

    public Scale getScale() {
        return scale;
    }

    public int getThreshold() {
        return threshold;
    }

    @Override
    public String toString() {
        return "scale=" + scale + ", threshold=" + threshold + ", roi=" + roi.x + "," + roi.y + " "
                + roi.width + "x" + roi.height + ", origin=" + origin.x + "x" + origin.y
                + (canCancelRequests ? ", cancel" : "");
    }
}
