package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.interfaces.IColorProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * An owner-drawn, {@link IAction}-bound control. Handles mouse tracking, the
 * keyboard, accessibility and the disabled state; subclasses draw the content.
 * <p>
 * The canvas paints the parent's background around the drawn shape.
 */
public abstract class ActionCanvas extends Canvas {

    /** Height in points. */
    public static final int HEIGHT = 22;

    private final IAction action;

    /**
     * Property changes can arrive off the UI thread, so the refresh is posted to the display
     * thread.
     */
    private final IPropertyChangeListener onAction = e -> {
        Display display = getDisplay();
        if (!display.isDisposed()) {
            display.asyncExec(this::refresh);
        }
    };

    private boolean hover;
    private boolean pressed;

    /** Whether focus got in by key rather than by pointer. */
    private boolean keyFocus;

    /**
     * Set by a display-wide filter for every key and mouse press: true when
     * the last press was a key.
     */
    private boolean lastInputWasKey;

    /**
     * Both KeyDown and MouseDown go through this filter; any other event type counts as pointer
     * input.
     */
    private final Listener inputTracker = e -> lastInputWasKey = (e.type == SWT.KeyDown);

    /** Disposed with the paint. */
    private List<Color> scratch;

    protected ActionCanvas(Composite parent, IAction action) {
        // NO_BACKGROUND leaves all painting to paint(), which fills the client area itself.
        // DOUBLE_BUFFERED keeps that full repaint from flickering.
        super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        this.action = action;
        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));

        // Listeners are added to the action and the display, which outlive this control, so the
        // Dispose listener must remove all three.
        action.addPropertyChangeListener(onAction);
        Display display = getDisplay();
        display.addFilter(SWT.KeyDown, inputTracker);
        display.addFilter(SWT.MouseDown, inputTracker);
        addListener(SWT.Dispose, e -> {
            action.removePropertyChangeListener(onAction);
            display.removeFilter(SWT.KeyDown, inputTracker);
            display.removeFilter(SWT.MouseDown, inputTracker);
        });

        addListener(SWT.Paint, this::paint);
        addListener(SWT.MouseEnter, e -> setHover(true));
        addListener(SWT.MouseExit, e -> setHover(false));
        addListener(SWT.MouseDown, e -> {
            // Only the primary button presses the control.
            if (e.button != 1) {
                return;
            }
            keyFocus = false;
            pressed = true;
            redraw();
        });
        addListener(SWT.MouseUp, e -> {
            // The action runs only when a primary-button press is released inside the control's
            // bounds, so dragging off cancels the click.
            boolean wasPressed = pressed;
            pressed = false;
            redraw();
            if (wasPressed && e.button == 1
                    && new Rectangle(0, 0, getSize().x, getSize().y).contains(e.x, e.y)) {
                activate(e.stateMask);
            }
        });

        addListener(SWT.KeyDown, e -> {
            // Space, CR and LF all activate, and activation by key turns on the focus ring.
            if (e.character == ' ' || e.character == SWT.CR || e.character == '\n') {
                keyFocus = true;
                activate(e.stateMask);
            }
        });
        // Return activates the action through KeyDown instead of traversing;
        // Tab and Shift+Tab move focus on.
        addListener(SWT.Traverse, e -> {
            // doit = false stops Return from traversing, so it reaches KeyDown and activates the
            // action.
            if (e.detail == SWT.TRAVERSE_RETURN) {
                e.doit = false;
            } else if (e.detail == SWT.TRAVERSE_TAB_NEXT
                    || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
                // Tab traversal is forced on because a Canvas may otherwise keep Tab for itself.
                e.doit = true;
            }
        });

        addListener(SWT.FocusIn, e -> {
            // The focus ring shows only when a key press brought focus here.
            keyFocus = lastInputWasKey;
            redraw();
        });
        addListener(SWT.FocusOut, e -> {
            keyFocus = false;
            redraw();
        });

        getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                e.result = text();
            }

            @Override
            public void getHelp(AccessibleEvent e) {
                e.result = action.getToolTipText();
            }
        });
        getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
            @Override
            public void getRole(AccessibleControlEvent e) {
                e.detail = isToggle() ? ACC.ROLE_CHECKBUTTON : ACC.ROLE_PUSHBUTTON;
            }

            @Override
            public void getState(AccessibleControlEvent e) {
                int state = ACC.STATE_FOCUSABLE;
                if (isFocusControl()) {
                    state |= ACC.STATE_FOCUSED;
                }
                if (isToggle() && action.isChecked()) {
                    state |= ACC.STATE_CHECKED;
                }
                e.detail = state;
            }
        });

        refresh();
    }

    /**
     * Only AS_CHECK_BOX actions count as toggles; they get the checkbox role and flip their
     * checked state on activation.
     */
    protected final boolean isToggle() {
        return (action.getStyle() == IAction.AS_CHECK_BOX);
    }

    protected final boolean isOn() {
        return isToggle() && action.isChecked();
    }

    /**
     * @return the action's text with any accelerator suffix and mnemonic
     *         ampersand removed.
     */
    protected final String text() {
        // A null action text yields "" so sizing and painting never see null.
        String t = action.getText();
        if (t == null) {
            return "";
        }
        int tab = t.indexOf('\t');
        if (tab >= 0) {
            t = t.substring(0, tab);
        }
        // "&&" becomes "&", and each "&x" becomes "x". For example, "&Save\tCtrl+S" gives "Save".
        return t.replaceAll("&(.)", "$1");
    }

    private void refresh() {
        // Runs through asyncExec, so the control may be disposed by the time it executes.
        if (isDisposed()) {
            return;
        }
        setToolTipText(action.getToolTipText());
        setEnabled(action.isEnabled());
        // The text may have changed width, so the parent must lay out again.
        requestLayout();
        redraw();
    }

    private void setHover(boolean hover) {
        this.hover = hover;
        redraw();
    }

    private void activate(int stateMask) {
        // This is checked again here because the action can be disabled after the control last
        // refreshed.
        if (!action.isEnabled()) {
            return;
        }
        if (isToggle()) {
            // The checked state flips before running, so the action sees its new state.
            action.setChecked(!action.isChecked());
        }
        Event e = new Event();
        e.widget = this;
        e.display = getDisplay();
        e.type = SWT.Selection;
        e.stateMask = stateMask;
        action.runWithEvent(e);
        // Picks up any text, enabled or tooltip changes the action made while running.
        refresh();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Width comes from the text in this control's font. The hints are ignored, and the height
        // is always HEIGHT.
        GC gc = new GC(this);
        try {
            gc.setFont(getFont());
            return new Point(contentWidth(gc), HEIGHT);
        } finally {
            gc.dispose();
        }
    }

    private void paint(Event e) {
        // color() adds to this list, so it may be called only during a paint; outside one, scratch
        // is null.
        scratch = new ArrayList<>();
        try {
            GC gc = e.gc;
            Rectangle client = getClientArea();
            gc.setFont(getFont());
            gc.setAntialias(SWT.ON);
            gc.setTextAntialias(SWT.ON);
            RGB bg = background();

            gc.setBackground(color(bg));
            gc.fillRectangle(client);

            // Pressed is drawn only while the pointer is still over the control, matching the
            // MouseUp rule.
            draw(gc, client, bg, foreground(), action.isEnabled(), hover, pressed && hover);

            // The ring is drawn over the content, inset so its 2-pixel line stays inside the
            // client area.
            if (keyFocus && isFocusControl()) {
                gc.setForeground(accent());
                gc.setLineWidth(2);
                gc.drawRoundRectangle(1, 1, client.width - 3, client.height - 3, radius(), radius());
            }
        } finally {
            // Every colour allocated during this paint is released here, even if draw throws.
            for (Color c : scratch) {
                c.dispose();
            }
            scratch = null;
        }
    }

    /** @return the width of this control's content. */
    protected abstract int contentWidth(GC gc);

    /** @return the corner radius of the painted shape. */
    protected abstract int radius();

    /**
     * Paint the shape and text inside the given area.
     *
     * @param bg and {@code fg} are the colours to paint inside.
     * @param enabled is whether the action can be invoked.
     * @param hover is whether the pointer is over the canvas.
     * @param pressed is whether a click is in progress.
     */
    protected abstract void draw(GC gc, Rectangle area, RGB bg, RGB fg,
            boolean enabled, boolean hover, boolean pressed);

    /** Allocate a colour that is disposed when the current paint ends. */
    protected final Color color(RGB rgb) {
        Color c = new Color(getDisplay(), rgb);
        // Throws if called outside paint(), because scratch is null then.
        scratch.add(c);
        return c;
    }

    protected final Color accent() {
        return color(accentRgb());
    }

    protected final RGB accentRgb() {
        return AccentColor.GARMEDOR_BLUE;
    }

    private RGB background() {
        // Uses the nearest ancestor that reports a background, falling back to the system widget
        // colour.
        for (Control c = getParent(); c != null; c = c.getParent()) {
            if (c.getBackground() != null) {
                return c.getBackground().getRGB();
            }
        }
        return getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
    }

    private RGB foreground() {
        // The theme's colour is shared and changes with the theme, so only its
        // RGB is taken, per paint.
        try {
            return App.instance().themeBoss().getColorProvider(getDisplay())
                    .getColor(IColorProvider.ColorId.DefaultForeground).getRGB();
        } catch (RuntimeException | LinkageError e) {
            // Fall back to the parent's foreground when the theme is unavailable.
            return getParent().getForeground().getRGB();
        }
    }

    /** @return a colour t of the way from a to b. */
    protected static RGB mix(RGB a, RGB b, double t) {
        // Plain linear interpolation per channel. For t in 0..1 each result stays within 0..255.
        // Example: 0x15 toward 0xFF at 0.5 gives 138.
        return new RGB(
                (int) Math.round(a.red + (b.red - a.red) * t),
                (int) Math.round(a.green + (b.green - a.green) * t),
                (int) Math.round(a.blue + (b.blue - a.blue) * t));
    }

    protected static boolean isDark(RGB bg) {
        // Weighted luminance, 0.299 R + 0.587 G + 0.114 B. For GarmeDor blue this is (21·299 +
        // 125·587 + 251·114) / 1000 = 108, which counts as dark.
        return ((bg.red * 299) + (bg.green * 587) + (bg.blue * 114)) / 1000 < 128;
    }
}
