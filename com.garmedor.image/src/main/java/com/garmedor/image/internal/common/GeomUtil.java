package com.garmedor.image.internal.common;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public final class GeomUtil {
    /**
     * Modify rect to a centered position within the size area.
     * 
     * @param rect
     *            Which rect to update
     * @param size
     *            Area size
     */
    public static void center(Rectangle rect, Dimension size) {
        // The position is clamped at 0, so a rect larger than the area stays at the origin instead
        // of moving to a negative offset.
        rect.x = Math.max((size.width - rect.width) / 2, 0);
        rect.y = Math.max((size.height - rect.height) / 2, 0);
    }

    public static void center(Rectangle rcWhich, Rectangle rcIn) {
        // Same rule as above, but relative to rcIn's origin.
        rcWhich.x = rcIn.x + Math.max((rcIn.width - rcWhich.width) / 2, 0);
        rcWhich.y = rcIn.y + Math.max((rcIn.height - rcWhich.height) / 2, 0);
    }

    /**
     * Find the scale to fit a size in a area. The smaller of the width and height scales is returned.
     * 
     * @param widthIn
     *            Input width
     * @param heightIn
     *            Input height
     * @param widthOut
     *            Output area width
     * @param heightOut
     *            Output area height
     * @return The scale to apply to input dimension to get a visible output dimension.
     */
    public static double computeScaleFit(int widthIn, int heightIn, int widthOut, int heightOut) {
        // Zero or negative sizes are rejected to avoid division by zero and negative scales.
        if (widthIn <= 0 || heightIn <= 0) {
            throw new IllegalArgumentException("Invalid input size " + widthIn + "x" + heightIn);
        }

        if (widthOut <= 0 || heightOut <= 0) {
            throw new IllegalArgumentException("Invalid output size " + widthOut + "x" + heightOut);
        }

        final double scaleW = ((double) widthOut) / widthIn;
        final double scaleH = ((double) heightOut) / heightIn;
        // The smaller ratio keeps both dimensions inside the area, e.g. 200x100 into 100x100 gives
        // 0.5.
        if (scaleW < scaleH) {
            return scaleW;
        }
        return scaleH;
    }

    public static Point findCenter(Rectangle rect) {
        // Integer division rounds toward zero, so for odd sizes the center falls on the lower
        // coordinate.
        return new Point(rect.x + rect.width / 2, //
                rect.y + rect.height / 2);
    }

    /**
     * Return true if zero like (valid but empty).
     * 
     * @param size
     *            A valid size
     * @return true if zero like
     */
    public static final boolean isEmpty(Dimension size) {
        // A negative dimension also counts as empty.
        if (size.width <= 0 //
                || size.height <= 0) {
            // Empty
            return true;
        }
        return false;
    }

    private GeomUtil() {
    }
}
