/*
 * Paints an action as a flat rounded button whose width is the text extent plus padding on both
 * sides. Colours come from blending the background toward the foreground, or toward the accent
 * while hovered, with a stronger fill while pressed; the text is drawn inset by the padding and
 * centred vertically.
 */
package com.garmedor.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A flat, border-only Canvas bound to an IAction.
 */
public final class ActionButton extends ActionCanvas {

    public ActionButton(Composite parent, IAction action) {
        super(parent, action);
    }

    private static final int PAD_X = 9;

    @Override
    protected int contentWidth(GC gc) {
        // For example, text 60 wide gives 60 + 18 = 78.
        return gc.textExtent(text()).x + 2 * PAD_X;
    }

    @Override
    protected int radius() {
        return 8;
    }

    @Override
    protected void draw(GC gc, Rectangle area, RGB bg, RGB fg,
            boolean enabled, boolean hover, boolean pressed) {
        RGB accent = accentRgb();

        RGB border = mix(bg, fg, 0.26);
        RGB text = fg;
        RGB fill = null;

        if (!enabled) {
            border = mix(bg, fg, 0.12);
            text = mix(bg, fg, 0.38);
        } else if (hover) {
            // Hover fills the button with an accent-tinted tile.
            fill = mix(bg, accent, pressed ? 0.34 : 0.20);
            border = mix(bg, accent, 0.65);
            text = mix(fg, accent, isDark(bg) ? 0.35 : 0.65);
        }

        if (fill != null) {
            gc.setBackground(color(fill));
            gc.fillRoundRectangle(0, 0, area.width, area.height, radius(), radius());
        }
        gc.setForeground(color(border));
        // The outline spans width - 1 and height - 1 so its one-pixel stroke stays inside the
        // area.
        gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, radius(), radius());

        gc.setForeground(color(text));
        Point e = gc.textExtent(text());
        // Drawn transparently so any hover fill shows behind the text; with height 22 and text 14
        // high, y is 4.
        gc.drawString(text(), PAD_X, (area.height - e.y) / 2, true);
    }
}
