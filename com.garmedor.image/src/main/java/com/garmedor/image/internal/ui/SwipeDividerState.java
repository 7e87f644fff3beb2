package com.garmedor.image.internal.ui;

import java.awt.Rectangle;

/**
 * Shared mutable state for the swipe-style overlay divider: its position and hover/drag highlight.
 */
final class SwipeDividerState {

    private float position = 0.5f;

    /**
     * Called whenever the position, hover or dragging state changes.
     */
    private Runnable onChange;

    /** Pointer hovers over the divider. */
    private boolean dividerHover;

    /** Mouse button down on the divider — keeps line/knob emphasized while dragging. */
    private boolean dividerDragging;

    float getPosition() {
        return position;
    }

    void setPosition(float p) {
        // Clamped to 0..1 and always notifies, even when the value is unchanged.
        this.position = Math.max(0f, Math.min(1f, p));
        notifyChange();
    }

    /**
     * Registers a callback that runs on every state change. Null clears it.
     */
    void setOnChange(Runnable callback) {
        this.onChange = callback;
    }

    boolean isDividerHover() {
        return dividerHover;
    }

    /** Hover or dragging. */
    boolean isDividerHighlighted() {
        return dividerHover || dividerDragging;
    }

    void setDividerHover(boolean hover) {
        // Notifies only on an actual change, avoiding redundant repaints during mouse moves.
        if (this.dividerHover != hover) {
            this.dividerHover = hover;
            notifyChange();
        }
    }

    void setDividerDragging(boolean dragging) {
        if (this.dividerDragging != dragging) {
            this.dividerDragging = dragging;
            notifyChange();
        }
    }

    private void notifyChange() {
        // Reads the field once so a concurrent clear cannot cause a null call.
        Runnable r = onChange;
        if (r != null) {
            r.run();
        }
    }

    /** X coordinate of the divider line for the given visible image rectangle. */
    static int dividerX(Rectangle imageArea, float position) {
        if (imageArea == null || imageArea.width <= 0) {
            // An empty area puts the divider at its left edge.
            return imageArea != null ? imageArea.x : 0;
        }
        // Truncates toward the left; for x=10, width=101 and position 0.5 this gives 60.
        return imageArea.x + (int) (position * imageArea.width);
    }

    /** Inverse: position fraction for a given client X coordinate. */
    static float positionFromX(Rectangle imageArea, int x) {
        if (imageArea == null || imageArea.width <= 0) {
            return 0.5f;
        }
        // Clamped so pointer positions outside the image still give 0 or 1; for x=60, image x=10
        // and width=100 this gives 0.5.
        return Math.max(0f, Math.min(1f, (float) (x - imageArea.x) / imageArea.width));
    }
}
