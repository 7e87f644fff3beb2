/*
 * Resolves a pointer position to a toolbar slot and segment, and a dropdown anchor rectangle, from
 * bounds already stored in a ToolbarItemBoundsCache; slots without cached bounds are skipped.
 */
package com.garmedor.chrome.toolbar;

import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

/** Resolve pointer slot from cached layout bounds. */
public final class ToolbarHitTester {

    private ToolbarHitTester() {
    }

    /**
     * Returns {slot, segment}, with segment 1 only for a segmented button's chevron and {-1, -1}
     * when no actionable item is hit; the first slot in list order whose bounds contain the point
     * decides.
     */
    public static int[] hit(
            List<ToolbarItem> items,
            ToolbarItemBoundsCache cache,
            int x,
            int y) {
        for (int i = 0; i < items.size(); i++) {
            ToolbarItemBoundsCache.SlotBounds sb = cache.get(i);
            if (sb == null || !sb.bounds().contains(x, y)) {
                continue;
            }
            ToolbarItem it = items.get(i);
            if (it instanceof ToolbarSpacerItem) {
                return new int[] {-1, -1};
            }
            if (it instanceof ToolbarDividerItem) {
                return new int[] {-1, -1};
            }
            if (it instanceof ToolbarButtonItem) {
                return new int[] {i, 0};
            }
            if (it instanceof ToolbarDropdownButtonItem) {
                return new int[] {i, 0};
            }
            // For example, the layout splits a 40 px cell at x=100 at offset 26, so x=130 falls in
            // the dropdown segment and yields {i, 1}.
            if (it instanceof ToolbarSegmentedDropdownButtonItem) {
                Rectangle prim = sb.primarySegment();
                Rectangle dr = sb.dropdownSegment();
                if (prim != null && prim.contains(x, y)) {
                    return new int[] {i, 0};
                }
                if (dr != null && dr.contains(x, y)) {
                    return new int[] {i, 1};
                }
                return new int[] {i, 0};
            }
        }
        return new int[] {-1, -1};
    }

    /** Client-relative anchor for dropdown menus (toolbar control space). */
    public static Rectangle dropdownAnchorBoundsLocal(
            ToolbarItemBoundsCache cache,
            int slot,
            int segment) {
        // An unset slot gives an empty rectangle, and segment 1 without a dropdown segment falls
        // back to the whole cell; every result is a fresh copy, so callers can change it without
        // touching the cache.
        ToolbarItemBoundsCache.SlotBounds sb = cache.get(slot);
        if (sb == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        if (segment == 1 && sb.dropdownSegment() != null) {
            Rectangle d = sb.dropdownSegment();
            return new Rectangle(d.x, d.y, d.width, d.height);
        }
        Rectangle b = sb.bounds();
        return new Rectangle(b.x, b.y, b.width, b.height);
    }
}
