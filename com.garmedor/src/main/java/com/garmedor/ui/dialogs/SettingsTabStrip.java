/*
 * Draws a horizontal row of text tabs on a canvas, marking the selected tab with an accent
 * underline and a hovered tab with a faint one, and reports user-made selection changes to
 * registered IntConsumer listeners. Tab geometry is worked out during paint: each pass lays the
 * tabs out left to right from LEFT_INSET and stores each tab's bounds. Mouse hit-testing, tooltips
 * and the accessibility location queries read those stored bounds, so they match what was last
 * painted. Clicks and the arrow, Home and End keys go through choose, which updates the selection
 * through select and then notifies listeners, while calling select alone only repaints. A
 * display-wide filter records whether the latest press came from a key or the mouse, so focus
 * gained by keyboard draws a ring around the selected tab and focus from a click does not.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.AccentColor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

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
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** Tab strip drawn with underlines; user selection changes notify listeners. */
final class SettingsTabStrip extends Canvas {

    /**
     * Pixel sizes shared by computeSize and paint: padding around each label, blank space before
     * the first tab, and underline thickness, so each tab is its label width plus 2 * PAD_X wide.
     */
    private static final int PAD_X = 14;
    private static final int PAD_Y = 9;
    private static final int LEFT_INSET = 12;
    private static final int UNDERLINE = 2;

    /**
     * Per-tab state; bounds starts empty and is only filled in by paint, so hit-testing finds no
     * tab before the first paint.
     */
    private static final class Tab {
        final String label;
        String tooltip;
        boolean enabled = true;
        Rectangle bounds = new Rectangle(0, 0, 0, 0);

        Tab(String label, String tooltip) {
            this.label = label;
            this.tooltip = tooltip;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Listeners are notified only by choose, that is, only for selections made by mouse or
     * keyboard.
     */
    private final List<IntConsumer> listeners = new ArrayList<>();

    /**
     * Stays -1 until the first addTab, which makes it 0.
     */
    private int selected = -1;
    private int hover = -1;
    /**
     * Set when focus arrives by keyboard or when a key moves the selection; paint draws the focus
     * ring only while this is true and the strip has focus.
     */
    private boolean keyFocus;
    private boolean lastInputWasKey;

    /** Remembers which kind of event fired most recently, so focus-in can decide
     *  whether to show the keyboard ring. */
    private final Listener inputTracker = e -> lastInputWasKey = e.type == SWT.KeyDown;

    /**
     * Colours created during one paint pass; it is non-null only inside paint, whose finally block
     * disposes all of them, so color() works only while painting.
     */
    private List<Color> scratch;

    SettingsTabStrip(Composite parent) {
        // NO_BACKGROUND is paired with paint filling the whole client area itself, and double
        // buffering keeps the repaint off screen until it is complete.
        super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        Display display = getDisplay();
        // Display filters see every key and mouse press in the application before any widget does,
        // so Tab pressed in another control that moves focus here still counts as keyboard input.
        // The Dispose listener removes them because the display outlives this widget.
        display.addFilter(SWT.KeyDown, inputTracker);
        display.addFilter(SWT.MouseDown, inputTracker);
        addListener(SWT.Dispose, e -> {
            display.removeFilter(SWT.KeyDown, inputTracker);
            display.removeFilter(SWT.MouseDown, inputTracker);
        });

        addListener(SWT.Paint, this::paint);

        addListener(SWT.MouseMove, e -> setHover(indexAt(e.x, e.y)));
        // Clears hover so the tooltip and hover underline go away when the pointer leaves.
        addListener(SWT.MouseExit, e -> setHover(-1));

        // A click takes focus and selects, but never shows the keyboard ring.
        addListener(SWT.MouseDown, e -> {
            int index = indexAt(e.x, e.y);
            // Only the left button on an enabled tab counts; clicks on disabled tabs or on empty
            // space do nothing, and do not take focus either.
            if (e.button == 1 && index >= 0 && tabs.get(index).enabled) {
                // Cleared before setFocus; the FocusIn handler then copies lastInputWasKey, which
                // the MouseDown filter has just set to false.
                keyFocus = false;
                setFocus();
                choose(index);
            }
        });

        // Arrow traversal is vetoed so the arrow keys reach keyDown and move between tabs;
        // Tab, Shift+Tab, Return and Escape keep their default traversal.
        addListener(SWT.KeyDown, this::keyDown);
        addListener(SWT.Traverse, e -> {
            switch (e.detail) {
                case SWT.TRAVERSE_ESCAPE, SWT.TRAVERSE_RETURN,
                     SWT.TRAVERSE_TAB_PREVIOUS, SWT.TRAVERSE_TAB_NEXT -> e.doit = true;
                case SWT.TRAVERSE_ARROW_PREVIOUS, SWT.TRAVERSE_ARROW_NEXT -> e.doit = false;
                default -> { }
            }
        });

        // Keyboard ring only when focus was gained through keyboard input.
        addListener(SWT.FocusIn, e -> {
            keyFocus = lastInputWasKey;
            redraw();
        });
        addListener(SWT.FocusOut, e -> {
            keyFocus = false;
            redraw();
        });

        initAccessible();
    }

    /**
     * Appends a tab and returns its index. The first tab added becomes selected without notifying
     * listeners, and requestLayout makes the parent query computeSize again for the wider strip.
     */
    int addTab(String label, String tooltip) {
        tabs.add(new Tab(label, tooltip));
        if (selected < 0) {
            selected = 0;
        }
        requestLayout();
        redraw();
        return tabs.size() - 1;
    }

    void setTabEnabled(int index, boolean enabled) {
        // The index must be valid, or List.get throws IndexOutOfBoundsException. Disabling the
        // selected tab leaves it selected.
        tabs.get(index).enabled = enabled;
        redraw();
    }

    void setTabTooltip(int index, String tooltip) {
        // No redraw, since the tooltip is applied only when hover changes; a tooltip already
        // showing keeps its old text until the pointer moves to another tab.
        tabs.get(index).tooltip = tooltip;
    }

    /** Programmatic selection; does not notify listeners. */
    void select(int index) {
        // Out-of-range indexes are silently ignored.
        if (index < 0 || index >= tabs.size() || index == selected) {
            return;
        }
        selected = index;
        redraw();
    }

    int selectedIndex() {
        return selected;
    }

    void addSelectionListener(IntConsumer listener) {
        listeners.add(listener);
    }

    private void choose(int index) {
        // Choosing the current tab is a no-op, so listeners fire only on an actual change.
        if (index == selected) {
            return;
        }
        select(index);
        // Iterating over a copy lets a listener add listeners during notification without a
        // ConcurrentModificationException.
        for (IntConsumer listener : new ArrayList<>(listeners)) {
            listener.accept(index);
        }
    }

    private void setHover(int index) {
        if (index != hover) {
            hover = index;
            // A null tooltip removes the tooltip while the pointer is over empty space.
            setToolTipText(index >= 0 ? tabs.get(index).tooltip : null);
            redraw();
        }
    }

    /**
     * Linear scan of the bounds stored by the last paint. It returns -1 for gaps such as the
     * LEFT_INSET area or the space right of the last tab.
     */
    private int indexAt(int x, int y) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).bounds.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Left and Right move from the selected tab to the nearest enabled tab in that direction,
     * skipping disabled ones and stopping at the ends without wrapping. Home and End pick the
     * first or last enabled tab. Example with four tabs, tab 2 disabled and tab 1 selected: Right
     * calls firstEnabled(2, 1), which returns 3. With tab 3 selected, Right calls firstEnabled(4,
     * 1), which returns -1, so nothing happens.
     */
    private void keyDown(Event e) {
        int step = 0;
        int target = -1;
        switch (e.keyCode) {
            case SWT.ARROW_LEFT -> step = -1;
            case SWT.ARROW_RIGHT -> step = 1;
            case SWT.HOME -> target = firstEnabled(0, 1);
            case SWT.END -> target = firstEnabled(tabs.size() - 1, -1);
            default -> { return; }
        }
        if (step != 0) {
            target = firstEnabled(selected + step, step);
        }
        if (target >= 0) {
            // Set so the ring appears even when focus originally came from a click.
            keyFocus = true;
            choose(target);
        }
    }

    /**
     * Walks from 'from' by 'step' while the index stays in range. It returns -1 when the start is
     * out of range or every tab in that direction is disabled.
     */
    private int firstEnabled(int from, int step) {
        for (int i = from; i >= 0 && i < tabs.size(); i += step) {
            if (tabs.get(i).enabled) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        try {
            gc.setFont(getFont());
            int width = LEFT_INSET;
            for (Tab tab : tabs) {
                width += gc.textExtent(tab.label).x + 2 * PAD_X;
            }
            int height = gc.getFontMetrics().getHeight() + 2 * PAD_Y + UNDERLINE;
            return new Point(width, height);
        } finally {
            gc.dispose();
        }
    }

    private Color color(RGB rgb) {
        Color c = new Color(getDisplay(), rgb);
        scratch.add(c);
        return c;
    }

    /**
     * Per-channel linear blend: t = 0 gives a and t = 1 gives b. Example: a channel of 255 mixed
     * toward 0 at t = 0.62 gives 255 - 158.1 = 96.9, which rounds to 97.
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
            Rectangle client = getClientArea();
            RGB bg = getBackground().getRGB();
            RGB fg = getForeground().getRGB();
            RGB accent = AccentColor.GARMEDOR_BLUE;

            gc.setFont(getFont());
            gc.setTextAntialias(SWT.ON);
            gc.setAntialias(SWT.ON);

            // NO_BACKGROUND means nothing else erases the area, so it is filled here first.
            gc.setBackground(color(bg));
            gc.fillRectangle(client);

            // Hairline under the whole strip, then the active tab's accent stroke.
            gc.setForeground(color(mix(bg, fg, 0.18)));
            // A hairline on the bottom row, blended 18% from background toward foreground; the
            // underlines drawn below paint over it.
            gc.drawLine(0, client.height - 1, client.width, client.height - 1);

            int x = LEFT_INSET;
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                Point extent = gc.textExtent(tab.label);
                int width = extent.x + 2 * PAD_X;
                // Bounds span the full client height, so a click anywhere in the tab's column hits
                // it.
                tab.bounds = new Rectangle(x, 0, width, client.height);

                // Text contrast rises from disabled (35% toward foreground) to idle (62%) to
                // hovered (88%), with the selected tab in the full foreground colour.
                RGB text;
                if (!tab.enabled) {
                    text = mix(bg, fg, 0.35);
                } else if (i == selected) {
                    text = fg;
                } else {
                    text = mix(bg, fg, i == hover ? 0.88 : 0.62);
                }
                gc.setForeground(color(text));
                gc.drawString(tab.label, x + PAD_X, PAD_Y, true);

                if (i == selected) {
                    gc.setBackground(color(accent));
                    // Starts PAD_X / 2 (7 by integer division) into the tab and spans extent.x +
                    // PAD_X, so the stroke overhangs the label by 7 pixels on each side.
                    gc.fillRectangle(x + PAD_X / 2, client.height - UNDERLINE, extent.x + PAD_X, UNDERLINE);
                } else if (i == hover && tab.enabled) {
                    gc.setBackground(color(mix(bg, fg, 0.30)));
                    gc.fillRectangle(x + PAD_X / 2, client.height - UNDERLINE, extent.x + PAD_X, UNDERLINE);
                }

                // isFocusControl is checked as well, because keyFocus can be set by a key press
                // while the strip no longer has focus.
                if (keyFocus && isFocusControl() && i == selected) {
                    gc.setForeground(color(accent));
                    gc.setLineWidth(2);
                    // The ring is inset 2 pixels and ends above the underline row.
                    gc.drawRoundRectangle(x + 2, 2, width - 5, client.height - UNDERLINE - 5, 6, 6);
                    gc.setLineWidth(1);
                }
                x += width;
            }
        } finally {
            // Runs even if drawing throws, so no colour created in this pass is left undisposed.
            for (Color c : scratch) {
                c.dispose();
            }
            scratch = null;
        }
    }

    /**
     * Exposes each tab as an accessible child whose child ID is its tab index.
     */
    private void initAccessible() {
        getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                if (e.childID >= 0 && e.childID < tabs.size()) {
                    e.result = tabs.get(e.childID).label;
                }
            }

            @Override
            public void getHelp(AccessibleEvent e) {
                if (e.childID >= 0 && e.childID < tabs.size()) {
                    e.result = tabs.get(e.childID).tooltip;
                }
            }
        });
        getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getChildAtPoint(AccessibleControlEvent e) {
                // Accessibility coordinates are in display space and are converted to control
                // space before hit-testing.
                Point p = toControl(e.x, e.y);
                int index = indexAt(p.x, p.y);
                e.childID = index >= 0 ? index : ACC.CHILDID_SELF;
            }

            @Override
            public void getLocation(AccessibleControlEvent e) {
                // Tab bounds are relative to this control, so they are converted with this
                // control's toDisplay; the strip's own bounds are relative to its parent, so they
                // go through the parent's toDisplay.
                Rectangle r = getBounds();
                if (e.childID >= 0 && e.childID < tabs.size()) {
                    r = tabs.get(e.childID).bounds;
                    Point p = toDisplay(r.x, r.y);
                    e.x = p.x;
                    e.y = p.y;
                } else {
                    Point p = getParent().toDisplay(r.x, r.y);
                    e.x = p.x;
                    e.y = p.y;
                }
                e.width = r.width;
                e.height = r.height;
            }

            @Override
            public void getChildCount(AccessibleControlEvent e) {
                e.detail = tabs.size();
            }

            @Override
            public void getChildren(AccessibleControlEvent e) {
                Object[] children = new Object[tabs.size()];
                for (int i = 0; i < children.length; i++) {
                    // Integer entries are read as child IDs, which here are the tab indices.
                    children[i] = i;
                }
                e.children = children;
            }

            @Override
            public void getRole(AccessibleControlEvent e) {
                // Any child ID other than CHILDID_SELF is reported as a tab item.
                e.detail = e.childID == ACC.CHILDID_SELF ? ACC.ROLE_TABFOLDER : ACC.ROLE_TABITEM;
            }

            @Override
            public void getState(AccessibleControlEvent e) {
                int state = 0;
                if (e.childID == ACC.CHILDID_SELF) {
                    state |= ACC.STATE_FOCUSABLE;
                    if (isFocusControl()) {
                        state |= ACC.STATE_FOCUSED;
                    }
                } else if (e.childID >= 0 && e.childID < tabs.size()) {
                    state |= ACC.STATE_SELECTABLE;
                    // Only the selected tab is reported as focused, and only while the strip holds
                    // focus.
                    if (e.childID == selected) {
                        state |= ACC.STATE_SELECTED;
                        if (isFocusControl()) {
                            state |= ACC.STATE_FOCUSED;
                        }
                    }
                }
                e.detail = state;
            }

            @Override
            public void getSelection(AccessibleControlEvent e) {
                // CHILDID_NONE is reported while no tab exists.
                e.childID = selected >= 0 ? selected : ACC.CHILDID_NONE;
            }

            @Override
            public void getFocus(AccessibleControlEvent e) {
                e.childID = isFocusControl() && selected >= 0 ? selected : ACC.CHILDID_SELF;
            }
        });
    }
}
