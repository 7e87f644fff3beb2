package com.garmedor.image.internal.ui;

/**
 * How the overlay composites the secondary image over the baseline tile set.
 */
public enum OverlayStyle {
    /** Draw the other image with adjustable alpha over the baseline. */
    BLEND("Blend"),

    /** Draw the other image over the right side of a draggable divider, compared in place. */
    SWIPE("Swipe"),

    /** Toggle back and forth between the two images so they appear to blink in place. */
    BLINK("Blink");

    private final String displayName;

    OverlayStyle(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Human-readable label for this style.
     */
    public String displayName() {
        return displayName;
    }
}
