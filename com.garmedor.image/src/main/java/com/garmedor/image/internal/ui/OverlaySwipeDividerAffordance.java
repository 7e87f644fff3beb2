/*
 * Holds stateless helpers that paint and hit-test the swipe divider: a vertical line interrupted
 * by a round knob that carries two outward chevrons. When the divider is highlighted, strokes are
 * wider and more opaque. Painting draws the line segments first and then the knob over them. Hit
 * tests accept the pointer within LINE_HIT_MARGIN pixels of the line horizontally, or within
 * hitRadius of the knob center. Alpha values apply only when the caller reports alpha support, and
 * otherwise every stroke is opaque.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.text.source.ColorCache;

import java.awt.Rectangle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;

/**
 * Shared geometry and paint for the comparison-divider affordance (knob pill + divider lines).
 */
final class OverlaySwipeDividerAffordance {

    /** Diameter of the draggable knob. */
    static final int KNOB_DIAMETER = 32;

    /** Total width of the knob including its halo on both sides. */
    static int knobOverlayWidth() {
        // 32 + 2 * 3 = 38 pixels, the same width as the halo oval drawn in paintKnob.
        return KNOB_DIAMETER + 2 * HALO_EXTENSION;
    }

    /** Pointer hits the line only within a few pixels of x; the pill has a fixed radius around its center. */
    static final int LINE_HIT_MARGIN = 8;
    /**
     * 16 + 5 = 21 pixels, slightly larger than the knob's 16-pixel radius so clicks just outside
     * the visible edge still hit.
     */
    private static int hitRadius() { return KNOB_DIAMETER / 2 + 5; }

    private static final int LINE_WIDTH_REST = 2;
    private static final int LINE_WIDTH_HOVER = 3;
    private static final int LINE_ALPHA_REST = 185;
    private static final int LINE_ALPHA_HOVER = 255;
    private static final int SHADOW_ALPHA_REST = 75;
    private static final int SHADOW_ALPHA_HOVER = 115;

    /**
     * The halo is always filled with the rest fill color; only the halo's alpha changes with
     * highlight.
     */
    private static final RGB CLR_FILL_REST = new RGB(62, 62, 62);
    private static final RGB CLR_FILL_HOVER = new RGB(99, 99, 99);
    private static final RGB CLR_OUTLINE = new RGB(115, 115, 115);
    private static final int KNOB_FILL_ALPHA_REST = 248;
    private static final int KNOB_FILL_ALPHA_HOVER = 255;
    private static final int KNOB_OUTLINE_ALPHA_REST = 80;
    private static final int KNOB_OUTLINE_ALPHA_HOVER = 140;
    private static final RGB CLR_LINE = new RGB(225, 225, 225);
    private static final RGB CLR_SHADOW = new RGB(0, 0, 0);
    private static final RGB CLR_CHEVRON = new RGB(210, 210, 210);
    /**
     * Halo ring width on each side of the knob; knobOverlayWidth reads it before its declaration,
     * which is legal because it is a compile-time constant.
     */
    private static final int HALO_EXTENSION = 3;
    private static final int HALO_ALPHA_REST = 32;
    private static final int HALO_ALPHA_HOVER = 50;
    private static final int CHEVRON_ALPHA_REST = 185;

    /** Chevron alpha when dragging or hovering. */
    private static final int CHEVRON_ALPHA_HOVER = 235;
    private static final int CHEVRON_ARM = 3;
    private static final int CHEVRON_STROKE = 2;
    private static final int CHEVRON_OFFSET = 9;

    private OverlaySwipeDividerAffordance() {
    }

    /**
     * Returns false for a null or empty image rectangle. Right and bottom edges count as inside.
     */
    static boolean hit(Rectangle image, float position, int mx, int my) {
        if (image == null || image.width <= 0 || image.height <= 0) {
            return false;
        }
        // Example: image x=100, width=400, y=0, height=200 and position 0.5 give divX=300 and knob
        // center (300, 100). Pointer (308, 50) hits the line. Pointer (315, 100) misses the line
        // but hits the knob, since 15*15 = 225 <= 21*21 = 441.
        int divX = SwipeDividerState.dividerX(image, position);
        if (mx >= image.x && mx <= image.x + image.width
                && my >= image.y && my <= image.y + image.height
                && Math.abs(mx - divX) <= LINE_HIT_MARGIN) {
            return true;
        }
        // The knob test is not limited to the image bounds, so the part of the knob that sticks
        // out past the image edges also counts.
        int cy = image.y + image.height / 2;
        return hitKnob(divX, cy, mx, my);
    }

    /**
     * Hit test for the divider and knob within an explicit vertical strip, with the knob centered in that strip.
     */
    static boolean hitSplitter(int divX, int sashTop, int sashBottom, int mx, int my) {
        // Accepts the strip bounds in either order.
        if (sashBottom < sashTop) {
            int t = sashTop;
            sashTop = sashBottom;
            sashBottom = t;
        }
        int cy = (sashTop + sashBottom) / 2;
        // Unlike hit, anything outside the strip vertically is rejected before the knob test, so
        // the knob cannot be hit beyond the strip.
        if (my < sashTop || my > sashBottom) {
            return false;
        }
        if (Math.abs(mx - divX) <= LINE_HIT_MARGIN) {
            return true;
        }
        return hitKnob(divX, cy, mx, my);
    }

    private static boolean hitKnob(int cx, int cy, int mx, int my) {
        int dx = mx - cx;
        int dy = my - cy;
        int r = hitRadius();
        // Compares squared distances, so no square root is needed. Example: dx=15, dy=15 gives 450
        // > 441, a miss.
        return dx * dx + dy * dy <= r * r;
    }

    static void paint(GC gc, boolean canAlpha, int divX, int top, int bottom, boolean highlighted) {
        if (bottom < top) {
            int t = top;
            top = bottom;
            bottom = t;
        }
        int cy = (top + bottom) / 2;
        // Lines go first so the knob fill covers them where they meet.
        paintDivider(gc, canAlpha, divX, top, bottom, cy, highlighted);
        paintKnob(gc, canAlpha, divX, cy, highlighted);
    }

    static void paintDivider(GC gc, boolean canAlpha, int divX, int top, int bottom, int cy, boolean highlighted) {
        if (bottom < top) {
            int t = top;
            top = bottom;
            bottom = t;
        }
        // 17 pixels, one more than the knob radius. With top=0, bottom=199 and cy=99, the segments
        // run from 0 to 82 and from 116 to 199, leaving the knob area clear.
        int gap = KNOB_DIAMETER / 2 + 1;
        paintDividerLine(gc, canAlpha, divX, top, cy - gap, highlighted);
        paintDividerLine(gc, canAlpha, divX, cy + gap, bottom, highlighted);
    }

    /**
     * Split sash: same line as the main overlay, but without the shadow stroke.
     */
    static void paintDividerForSashStrip(GC gc, boolean canAlpha, int divX, int top, int bottom, int cy, boolean highlighted) {
        if (bottom < top) {
            int t = top;
            top = bottom;
            bottom = t;
        }
        int gap = KNOB_DIAMETER / 2 + 1;
        paintDividerLine(gc, canAlpha, divX, top, cy - gap, highlighted, false);
        paintDividerLine(gc, canAlpha, divX, cy + gap, bottom, highlighted, false);
    }

    static void paintKnob(GC gc, boolean canAlpha, int divX, int cy, boolean highlighted) {
        gc.setAntialias(SWT.ON);
        // Top-left corner of the knob's bounding box, which centers the 32-pixel circle on (divX,
        // cy).
        int x = divX - KNOB_DIAMETER / 2;
        int y = cy - KNOB_DIAMETER / 2;

        int fillAlpha = highlighted ? KNOB_FILL_ALPHA_HOVER : KNOB_FILL_ALPHA_REST;
        RGB fillRgb = highlighted ? CLR_FILL_HOVER : CLR_FILL_REST;
        int haloW = KNOB_DIAMETER + 2 * HALO_EXTENSION;
        int haloX = x - HALO_EXTENSION;
        int haloY = y - HALO_EXTENSION;

        // The faint halo is drawn only where alpha works, since an opaque halo would look like a
        // larger knob.
        if (canAlpha) {
            gc.setAlpha(highlighted ? HALO_ALPHA_HOVER : HALO_ALPHA_REST);
            gc.setBackground(color(gc, CLR_FILL_REST));
            gc.fillOval(haloX, haloY, haloW, haloW);
        }

        gc.setAlpha(canAlpha ? fillAlpha : 255);
        gc.setBackground(color(gc, fillRgb));
        gc.fillOval(x, y, KNOB_DIAMETER, KNOB_DIAMETER);
        gc.setAlpha(canAlpha ? (highlighted ? KNOB_OUTLINE_ALPHA_HOVER : KNOB_OUTLINE_ALPHA_REST) : 255);
        gc.setForeground(color(gc, CLR_OUTLINE));
        gc.setLineWidth(1);
        // SWT outlines cover one more pixel than the given width, so 31 here matches the 32-pixel
        // fill.
        gc.drawOval(x, y, KNOB_DIAMETER - 1, KNOB_DIAMETER - 1);
        paintChevrons(gc, canAlpha, divX, cy, highlighted);
        gc.setAlpha(255);
    }

    private static void paintDividerLine(GC gc, boolean canAlpha, int divX, int top, int bottom, boolean hovered) {
        paintDividerLine(gc, canAlpha, divX, top, bottom, hovered, true);
    }

    private static void paintDividerLine(
            GC gc,
            boolean canAlpha,
            int divX,
            int top,
            int bottom,
            boolean hovered,
            boolean withShadow) {
        // Segments with zero or negative length are skipped, for example when the strip is shorter
        // than the knob.
        if (bottom <= top) {
            return;
        }
        int lineW = hovered ? LINE_WIDTH_HOVER : LINE_WIDTH_REST;
        int lineAlpha = hovered ? LINE_ALPHA_HOVER : LINE_ALPHA_REST;
        int shadowAlpha = hovered ? SHADOW_ALPHA_HOVER : SHADOW_ALPHA_REST;
        if (withShadow && canAlpha) {
            gc.setAlpha(shadowAlpha);
            gc.setForeground(color(gc, CLR_SHADOW));
            // The shadow is 2 pixels wider than the line, so one pixel of dark edge shows on each
            // side of the light stroke drawn over it.
            gc.setLineWidth(lineW + 2);
            gc.drawLine(divX, top, divX, bottom);
        }
        gc.setAlpha(canAlpha ? lineAlpha : 255);
        gc.setForeground(color(gc, CLR_LINE));
        gc.setLineWidth(lineW);
        gc.drawLine(divX, top, divX, bottom);
        gc.setAlpha(255);
    }

    /**
     * Paints two outward-pointing chevrons on the knob with round joins and caps.
     */
    private static void paintChevrons(GC gc, boolean canAlpha, int cx, int cy, boolean highlighted) {
        int alpha = highlighted ? CHEVRON_ALPHA_HOVER : CHEVRON_ALPHA_REST;
        // Saves the GC's alpha, width, join and cap and restores them in finally, so the round
        // caps do not leak into later drawing.
        int prevA = gc.getAlpha();
        int prevW = gc.getLineWidth();
        int prevJoin = gc.getLineJoin();
        int prevCap = gc.getLineCap();
        try {
            gc.setForeground(color(gc, CLR_CHEVRON));
            gc.setAlpha(canAlpha ? alpha : 255);
            gc.setLineJoin(SWT.JOIN_ROUND);
            gc.setLineCap(SWT.CAP_ROUND);
            gc.setLineWidth(CHEVRON_STROKE);
            // Left-pointing chevron at cx - CHEVRON_OFFSET, right-pointing chevron at cx + CHEVRON_OFFSET.
            int leftTipX = cx - CHEVRON_OFFSET;
            int rightTipX = cx + CHEVRON_OFFSET;
            // Left chevron: two strokes from vertex (tip) to the two back corners.
            gc.drawLine(leftTipX, cy, leftTipX + CHEVRON_ARM, cy - CHEVRON_ARM);
            gc.drawLine(leftTipX, cy, leftTipX + CHEVRON_ARM, cy + CHEVRON_ARM);
            // Right chevron mirrored.
            gc.drawLine(rightTipX, cy, rightTipX - CHEVRON_ARM, cy - CHEVRON_ARM);
            gc.drawLine(rightTipX, cy, rightTipX - CHEVRON_ARM, cy + CHEVRON_ARM);
        } finally {
            gc.setLineWidth(prevW);
            gc.setLineJoin(prevJoin);
            gc.setLineCap(prevCap);
            gc.setAlpha(prevA);
        }
    }

    /**
     * Colors come from the shared cache and are not disposed here; the gc argument is not used.
     */
    private static Color color(GC gc, RGB rgb) {
        return ColorCache.color(rgb);
    }
}
