package com.garmedor.ui;

import org.eclipse.swt.graphics.RGB;

/**
 * Default RGB values for the semantic accent colors (addition, deletion,
 * change and conflict), as Light/Dark pairs.
 */
public final class SemanticDefaults {

    private SemanticDefaults() {
        // not instantiable
    }

    public static final RGB LIGHT_ADDITION = new RGB(0x5a, 0x91, 0xdc);
    public static final RGB LIGHT_DELETION = new RGB(0xeb, 0x8c, 0x3c);
    public static final RGB LIGHT_CHANGE   = new RGB(0x3c, 0x96, 0x55);
    public static final RGB LIGHT_CONFLICT = new RGB(0xd7, 0x50, 0x50);

    public static final RGB DARK_ADDITION  = new RGB(0x6e, 0xa5, 0xf5);
    public static final RGB DARK_DELETION  = new RGB(0xf0, 0x78, 0x32);
    public static final RGB DARK_CHANGE    = new RGB(0x47, 0xde, 0x6f);
    public static final RGB DARK_CONFLICT  = new RGB(0xeb, 0x69, 0x69);
}
