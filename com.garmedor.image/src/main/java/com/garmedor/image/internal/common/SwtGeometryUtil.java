/*
 * Converts SWT rectangles to AWT rectangles; the private constructor keeps this static-only class
 * from being instantiated.
 */
package com.garmedor.image.internal.common;

/**
 * Conversions between SWT and AWT geometry.
 */
public final class SwtGeometryUtil {

    private SwtGeometryUtil() {
    }

    public static java.awt.Rectangle rectSwt2Awt(org.eclipse.swt.graphics.Rectangle rect) {
        // Position and size are copied unchanged, with no unit or origin conversion.
        return new java.awt.Rectangle(rect.x, rect.y, rect.width, rect.height);
    }
}
