package com.garmedor.image.internal.common;

import java.awt.Transparency;
import java.awt.image.ColorModel;

/**
 * Questions about color models.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /** Whether pixels can be transparent: an alpha channel or a transparent index. */
    public static boolean hasTransparency(ColorModel colorModel) {
        return colorModel.hasAlpha() || colorModel.getTransparency() != Transparency.OPAQUE;
    }

    /** Whether every component has 8 bits. */
    public static boolean is8BitsColorModel(ColorModel colorModel) {
        for (int size : colorModel.getComponentSize()) {
            if (size != 8)
                return false;
        }
        return true;
    }
}
