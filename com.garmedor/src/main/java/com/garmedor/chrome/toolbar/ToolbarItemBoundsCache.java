/*
 * Holds one SlotBounds per toolbar slot, indexed like the item list; layout resizes and fills it,
 * and hit-testing reads it.
 */
package com.garmedor.chrome.toolbar;

import java.util.Arrays;

import org.eclipse.swt.graphics.Rectangle;

/** Cached local coordinates for hit-testing. */
public final class ToolbarItemBoundsCache {

    /**
     * The one-argument constructor leaves both segment rectangles null.
     */
    public record SlotBounds(
            Rectangle bounds,
            Rectangle primarySegment,
            Rectangle dropdownSegment) {
        public SlotBounds(Rectangle bounds) {
            this(bounds, null, null);
        }
    }

    private SlotBounds[] slots = new SlotBounds[0];

    /**
     * Resizing discards every previously stored slot.
     */
    public void resize(int count) {
        slots = new SlotBounds[count];
        Arrays.fill(slots, null);
    }

    /**
     * Out-of-range indexes are ignored here and read back as null by get.
     */
    public void set(int index, SlotBounds b) {
        if (index >= 0 && index < slots.length) {
            slots[index] = b;
        }
    }

    public SlotBounds get(int index) {
        return index >= 0 && index < slots.length ? slots[index] : null;
    }

    public int size() {
        return slots.length;
    }
}
