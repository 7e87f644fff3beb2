/*
 * Draws a fixed 26-pixel button with a back chevron, a forward chevron or a circled question mark,
 * and handles its mouse behaviour itself. A press and release of the left button both inside the
 * bounds runs onClick, and hover and press states change the colours. Each paint creates its
 * colours in a scratch list and disposes them all at the end. Screen readers get the tooltip as
 * the name and the push-button role.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.AccentColor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Small canvas-drawn icon button showing a back, forward or help glyph.
 */
final class SettingsIconButton extends Canvas {

    /**
     * Picks the glyph drawn in paint; HELP is also the switch default.
     */
    enum Kind { BACK, FORWARD, HELP }

    /**
     * Width and height in pixels; the glyph coordinates in paint are fixed to this size.
     */
    private static final int SIZE = 26;

    private final Kind kind;
    private final Runnable onClick;

    private boolean hover;
    private boolean pressed;
    /**
     * Colours created during the current paint; it is null outside paint, so color() may only be
     * called from within paint.
     */
    private List<Color> scratch;

    SettingsIconButton(Composite parent, Kind kind, String tooltip, Runnable onClick) {
        // NO_BACKGROUND is used because paint fills the whole area itself, and NO_FOCUS keeps
        // clicks from taking keyboard focus.
        super(parent, SWT.NO_BACKGROUND | SWT.NO_FOCUS | SWT.DOUBLE_BUFFERED);
        this.kind = kind;
        this.onClick = onClick;
        setToolTipText(tooltip);

        addListener(SWT.Paint, this::paint);
        addListener(SWT.MouseEnter, e -> setHover(true));
        addListener(SWT.MouseExit, e -> setHover(false));
        addListener(SWT.MouseDown, e -> {
            // Only a left-button press on an enabled button arms the click.
            if (e.button == 1 && isEnabled()) {
                pressed = true;
                redraw();
            }
        });
        addListener(SWT.MouseUp, e -> {
            // The flag is read before it is reset, so the check below knows whether this release
            // ends an armed press.
            boolean wasPressed = pressed;
            pressed = false;
            redraw();
            Point sz = getSize();
            // Releasing outside the bounds cancels the click. With SIZE 26, a release at x=26 is
            // already outside.
            if (wasPressed && e.button == 1 && e.x >= 0 && e.y >= 0 && e.x < sz.x && e.y < sz.y) {
                onClick.run();
            }
        });

        getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                e.result = tooltip;
            }
        });
        getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getRole(AccessibleControlEvent e) {
                e.detail = ACC.ROLE_PUSHBUTTON;
            }
        });
    }

    private void setHover(boolean hover) {
        this.hover = hover;
        redraw();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Ignores the hints and always asks for SIZE by SIZE.
        return new Point(SIZE, SIZE);
    }

    private Color color(RGB rgb) {
        Color c = new Color(getDisplay(), rgb);
        scratch.add(c);
        return c;
    }

    /**
     * Linear blend with t from 0 (a) to 1 (b). Example: white bg (255) and black fg (0) at 0.62
     * give 255 - 158.1 = 96.9, rounded to 97 per channel.
     */
    private static RGB mix(RGB a, RGB b, double t) {
        return new RGB(
                (int) Math.round(a.red + (b.red - a.red) * t),
                (int) Math.round(a.green + (b.green - a.green) * t),
                (int) Math.round(a.blue + (b.blue - a.blue) * t));
    }

    private void paint(Event e) {
        scratch = new ArrayList<>();
        try {
            GC gc = e.gc;
            RGB bg = getBackground().getRGB();
            RGB fg = getForeground().getRGB();
            RGB accent = AccentColor.GARMEDOR_BLUE;

            gc.setAntialias(SWT.ON);
            gc.setBackground(color(bg));
            gc.fillRectangle(0, 0, SIZE, SIZE);

            boolean enabled = isEnabled();
            // Normal ink is 62% of the way from background to foreground; disabled ink fades to
            // 25%, and hover pulls the foreground 55% toward the accent.
            RGB ink = mix(bg, fg, 0.62);
            if (!enabled) {
                ink = mix(bg, fg, 0.25);
            } else if (hover) {
                ink = mix(fg, accent, 0.55);
            }

            if (enabled && hover) {
                // The hover fill is a 16% accent tint, deepened to 30% while the button is
                // pressed.
                RGB tint = mix(bg, accent, pressed ? 0.30 : 0.16);
                gc.setBackground(color(tint));
                gc.fillRoundRectangle(1, 1, SIZE - 2, SIZE - 2, 8, 8);
            }
            gc.setForeground(color(ink));
            gc.setLineWidth(2);
            gc.setLineCap(SWT.CAP_ROUND);
            gc.setLineJoin(SWT.JOIN_ROUND);

            int c = SIZE / 2;
            switch (kind) {
                case BACK:
                    // The points (16,7), (10,13) and (16,19) form a chevron pointing left, with
                    // its tip on the centre row y=13. FORWARD mirrors it with the tip at x=16.
                    gc.drawPolyline(new int[] { 16, 7, 10, 13, 16, 19 });
                    break;
                case FORWARD:
                    gc.drawPolyline(new int[] { 10, 7, 16, 13, 10, 19 });
                    break;
                default:
                    gc.setLineWidth(1);
                    // pad = 26/5 = 5, so the circle spans 5 to 21, a diameter of 16. The "?" is
                    // centred on c = 13 using its measured extent.
                    int pad = SIZE / 5;
                    gc.drawOval(pad, pad, SIZE - pad * 2, SIZE - pad * 2);
                    Point tsz = gc.textExtent("?");
                    gc.drawString("?", c - tsz.x / 2, c - tsz.y / 2, true);
                    break;
            }
        } finally {
            // Runs even if drawing throws, so no colour created during this paint is left
            // undisposed.
            for (Color col : scratch) {
                col.dispose();
            }
            scratch = null;
        }
    }
}
