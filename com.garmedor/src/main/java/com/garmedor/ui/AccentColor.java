package com.garmedor.ui;

import org.eclipse.swt.graphics.RGB;

/**
 * The application's accent colour.
 */
public final class AccentColor {

    /**
     * Holds only the constant, so it is never instantiated.
     */
    private AccentColor() {
    }

    /**
     * GarmeDor blue (#157DFB).
     */
    public static final RGB GARMEDOR_BLUE = new RGB(0x15, 0x7D, 0xFB);
}
