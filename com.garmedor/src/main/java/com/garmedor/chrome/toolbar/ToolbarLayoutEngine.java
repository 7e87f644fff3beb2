package com.garmedor.chrome.toolbar;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Deterministic strip layout: five sections, dual elastic spring widths.
 */
public final class ToolbarLayoutEngine {

    public static final int DIVIDER_STRIP_WIDTH_PX = 3;
    public static final int BUTTON_PADDING_H_PX = 4;
    /** Gap before first control so hover/pressed rings have room vs theme bar edge. */
    public static final int CONTENT_LEADING_INSET_PX = 7;
    /** Chevron strip for segmented split / dropdown affordance. */
    public static final int DROPDOWN_SEGMENT_MIN_W_PX = 14;
    /** Inward shift of the chevron for segmented split buttons. */
    public static final int SEGMENTED_CHEVRON_INWARD_SHIFT_PX = 1;
    /** Gap between the icon and the chevron for unified (non-segmented) dropdown buttons. */
    public static final int UNIFIED_ICON_CHEVRON_GAP_PX = 3;
    /** Half span of the affordance mark (chevron). */
    public static final int CHEVRON_HALF_SPAN_PX = 3;

    /** Affordance-mark visual width shared by dropdown chevrons. */
    public static final int CHEVRON_VISUAL_WIDTH_PX = 10;

    private ToolbarLayoutEngine() {
    }

    /**
     * @param springMinPx minimum pixel width each elastic spring may claim
     */
    public static void layout(
            List<ToolbarItem> items,
            int clientW,
            int clientH,
            int springMinPx,
            ToolbarItemBoundsCache cache) {
        // Label reveal off (0): cells are not widened for captions.
        layout(items, clientW, clientH, springMinPx, cache, 0f, null);
    }

    /**
     * Full layout. {@code labelReveal} above 0.02 widens buttons to fit their caption.
     * A {@code display} is required to measure caption widths; with no display the
     * reveal request is ignored. Nothing is laid out unless the items contain two
     * elastic spacers.
     */
    public static void layout(
            List<ToolbarItem> items,
            int clientW,
            int clientH,
            int springMinPx,
            ToolbarItemBoundsCache cache,
            float labelReveal,
            org.eclipse.swt.widgets.Display display) {
        int n = items.size();
        // The cache is resized before any early return, so stale bounds never survive a layout
        // that bails out.
        cache.resize(n);
        if (n == 0 || clientW <= 0 || clientH <= 0) {
            return;
        }
        // Locate elastic spacers
        int el1 = -1;
        int el2 = -1;
        for (int i = 0; i < n; i++) {
            ToolbarItem ti = items.get(i);
            // Only the first two elastic spacers become springs; any later elastic spacer measures
            // 0 and keeps width 0.
            if (ti instanceof ToolbarSpacerItem s && s.elastic()) {
                if (el1 < 0) {
                    el1 = i;
                } else {
                    el2 = i;
                    break;
                }
            }
        }
        if (el1 < 0 || el2 < 0) {
            return;
        }

        // The inset shrinks on very narrow clients so at least 1 px remains for layout.
        int contentLead = Math.min(CONTENT_LEADING_INSET_PX, Math.max(0, clientW - 1));
        int layoutW = Math.max(1, clientW - contentLead);

        // Design-time widths (elastic spacers as 0 placeholders)
        int[] fixedW = new int[n];
        for (int i = 0; i < n; i++) {
            fixedW[i] = measure(items.get(i), clientH, labelReveal, display);
        }

        int leftSum = sumSection(items, fixedW, 0, el1);
        int centerSum = sumSection(items, fixedW, el1 + 1, el2);
        int rightSum = sumSection(items, fixedW, el2 + 1, n);
        int fixedWidth = leftSum + centerSum + rightSum;
        // Free space for spacers.
        int availableForSprings = layoutW - fixedWidth;

        int spring1;
        int spring2;
        // When space is short both springs take the minimum and the row overflows the client width
        // rather than shrinking items.
        if (availableForSprings <= 2 * springMinPx) {
            // Deficit path
            spring1 = springMinPx;
            spring2 = springMinPx;
        } else {
            // Centres the middle section: e.g. layoutW 600, left 100, center 80 gives spring1 =
            // 300 - 100 - 40 = 160.
            int idealSpring1 = layoutW / 2 - leftSum - centerSum / 2;
            int hi = availableForSprings - springMinPx;
            // Clamped so spring2 keeps at least springMinPx.
            spring1 = Math.max(springMinPx, Math.min(hi, idealSpring1));
            spring2 = availableForSprings - spring1;
            if (spring2 < springMinPx) {
                spring2 = springMinPx;
                spring1 = Math.max(springMinPx, availableForSprings - spring2);
            }
        }
        fixedW[el1] = spring1;
        fixedW[el2] = spring2;

        int x = contentLead;
        for (int i = 0; i < n; i++) {
            ToolbarItem it = items.get(i);
            int w = fixedW[i];
            Rectangle row = new Rectangle(x, 0, w, clientH);
            if (it instanceof ToolbarSegmentedDropdownButtonItem) {
                // The dropdown column is the trailing 14 px; the primary keeps at least 1 px, so
                // on a cell under 15 px the dropdown part shrinks.
                int split = Math.max(1, w - DROPDOWN_SEGMENT_MIN_W_PX);
                Rectangle primary = new Rectangle(x, 0, split, clientH);
                Rectangle drop = new Rectangle(x + split, 0, w - split, clientH);
                cache.set(i, new ToolbarItemBoundsCache.SlotBounds(row, primary, drop));
            } else {
                cache.set(i, new ToolbarItemBoundsCache.SlotBounds(row));
            }
            // Items are placed left to right without gaps; widths come only from fixedW.
            x += w;
        }
    }

    private static int sumSection(List<ToolbarItem> items, int[] w, int from, int toExclusive) {
        int s = 0;
        for (int i = from; i < toExclusive; i++) {
            s += w[i];
        }
        return s;
    }

    private static int measure(
            ToolbarItem it,
            int clientH,
            float labelReveal,
            org.eclipse.swt.widgets.Display display) {
        if (it instanceof ToolbarSpacerItem s) {
            // Elastic spacers measure 0 here so they drop out of the section sums until the
            // springs are assigned.
            return s.elastic() ? 0 : s.fixedWidthPx();
        }
        if (it instanceof ToolbarDividerItem) {
            return DIVIDER_STRIP_WIDTH_PX;
        }
        if (it instanceof ToolbarButtonItem b) {
            return measureIconCell(b.icon(), captionOf(b), labelReveal, display, 28, 0);
        }
        if (it instanceof ToolbarDropdownButtonItem d) {
            Image im = safeImage(d.icon());
            // A missing or failing icon is measured as 16×16.
            int iw = im != null && !im.isDisposed() ? im.getBounds().width : 16;
            int ih = im != null && !im.isDisposed() ? im.getBounds().height : 16;
            // icon + gap + chevron + trailing padding.
            int inner = iw + UNIFIED_ICON_CHEVRON_GAP_PX + CHEVRON_VISUAL_WIDTH_PX + 8;
            int base = Math.max(30, Math.max(inner, Math.max(iw, ih) + 8));
            return widenForCaption(base, captionOf(d), labelReveal, display);
        }
        if (it instanceof ToolbarSegmentedDropdownButtonItem segmented) {
            Image im = safeImage(segmented.icon());
            int iw = im != null && !im.isDisposed() ? im.getBounds().width : 16;
            int ih = im != null && !im.isDisposed() ? im.getBounds().height : 16;
            int extra = DROPDOWN_SEGMENT_MIN_W_PX;
            // Primary icon cell plus the dropdown column.
            int base = Math.max(34, Math.max(iw, ih) + 8 + extra);
            return widenForCaption(base, captionOf(segmented), labelReveal, display);
        }
        return 0;
    }

    /**
     * Width for an icon[+caption] cell: at least {@code minCell}, or the icon plus
     * padding and {@code chevronExtra}, widened to the caption when the label is revealed.
     */
    private static int measureIconCell(
            Supplier<Image> iconSup,
            String caption,
            float labelReveal,
            org.eclipse.swt.widgets.Display display,
            int minCell,
            int chevronExtra) {
        Image im = safeImage(iconSup);
        int iw = im != null && !im.isDisposed() ? im.getBounds().width : 16;
        int ih = im != null && !im.isDisposed() ? im.getBounds().height : 16;
        int cell = Math.max(minCell, Math.max(iw, ih) + 8 + chevronExtra);
        return widenForCaption(cell, caption, labelReveal, display);
    }

    /** Widen {@code base} to fit the caption once {@code labelReveal} exceeds 0.02. */
    private static int widenForCaption(
            int base,
            String caption,
            float labelReveal,
            org.eclipse.swt.widgets.Display display) {
        if (labelReveal <= 0.02f || display == null || caption == null || caption.isBlank()) {
            return base;
        }
        int tw = com.garmedor.chrome.toolbar.ToolbarTextMetrics.captionWidth(display, caption)
                + 8;
        return Math.max(base, tw);
    }

    /** The item's caption, or {@code null} if it has none. */
    private static String captionOf(ToolbarCaptioned c) {
        if (c == null) {
            return null;
        }
        // A caption supplier that throws is treated as having no caption, so layout never fails on
        // it.
        try {
            String s = c.caption().get();
            if (s == null || s.isBlank()) {
                return null;
            }
            String prepared = com.garmedor.chrome.toolbar.ToolbarCaptions.prepare(s);
            return prepared.isBlank() ? null : prepared;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Image safeImage(Supplier<Image> sup) {
        try {
            Image i = sup.get();
            return i != null && !i.isDisposed() ? i : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
