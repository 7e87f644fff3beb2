/*
 * Draws read-only text through one TextLayout and keeps the selection as two character offsets,
 * anchor and caret, which may be in either order. Mouse handlers turn pointer positions into
 * offsets through offsetAt, update those offsets and call redraw, and paint then rebuilds the
 * highlight style from them. Sizing, painting and hit-testing each reset the layout's width before
 * use, because computeSize may leave it at a width other than the client area's. Copy and
 * select-all can be reached from both the context menu and the MOD1 key shortcuts.
 */
package com.garmedor.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A lightweight read-only text control that allows character and word selection,
 * a copy context menu, {@code MOD1+C}, and {@code MOD1+A}. Rendered with a
 * {@link TextLayout} that wraps to the canvas width, while the preferred height
 * grows to fit the wrapped text.
 */
final class SelectableText extends Canvas {

    /** Widest preferred width before the text wraps. */
    private static final int MAX_PREFERRED_WIDTH = 640;

    /**
     * Shared by computeSize, paint and offsetAt, so each of them sets the width it needs first; it
     * holds native resources and is disposed in the Dispose listener.
     */
    private final TextLayout layout;

    private String text = ""; //$NON-NLS-1$

    /**
     * Both offsets stay within 0..text.length(); dragging left leaves anchor greater than caret,
     * so readers take the min and max.
     */
    private int anchor; // selection anchor
    private int caret; // moving end of the selection
    private boolean dragging;

    SelectableText(Composite parent, int style) {
        // NO_BACKGROUND is workable because paint fills the whole client area itself before
        // drawing the text.
        super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);

        layout = new TextLayout(getDisplay());
        layout.setSpacing(3);

        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));

        addListener(SWT.Dispose, e -> layout.dispose());
        addListener(SWT.Paint, this::paint);
        addListener(SWT.MouseDown, this::mouseDown);
        addListener(SWT.MouseMove, this::mouseMove);
        // Any button release ends a drag, so a later move without a press leaves the selection
        // alone.
        addListener(SWT.MouseUp, e -> dragging = false);
        addListener(SWT.KeyDown, this::keyDown);

        // context menu
        Menu menu = new Menu(this);
        MenuItem copy = new MenuItem(menu, SWT.PUSH);
        copy.setText("Copy"); //$NON-NLS-1$
        copy.addListener(SWT.Selection, e -> copy());
        MenuItem selectAll = new MenuItem(menu, SWT.PUSH);
        selectAll.setText("Select All"); //$NON-NLS-1$
        selectAll.addListener(SWT.Selection, e -> selectAll());
        // Re-evaluated each time the menu opens, so Copy is enabled only while a selection exists.
        menu.addListener(SWT.Show, e -> copy.setEnabled(hasSelection()));
        setMenu(menu);
    }

    String getText() {
        return text;
    }

    void setText(String newText) {
        newText = newText == null ? "" : newText; //$NON-NLS-1$
        // Unchanged text returns early, which keeps the current selection.
        if (newText.equals(text)) {
            return;
        }
        text = newText;
        // Old offsets could lie past the end of the new text, so the selection collapses to the
        // start.
        caret = 0;
        anchor = 0;
        layout.setText(text);
        // The preferred height depends on how the new text wraps, so the parent must lay out
        // again.
        requestLayout();
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        layout.setFont(getFont());
        // Clamped to at least 1, so a zero or negative width hint still gives the layout a
        // positive wrap width.
        layout.setWidth(wHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(1, wHint));
        Rectangle bounds = layout.getBounds();
        // For example, unwrapped text 900 pixels wide is wrapped again at 640, and the returned
        // height grows to match.
        if (wHint == SWT.DEFAULT && bounds.width > MAX_PREFERRED_WIDTH) {
            // Limit the natural line length, wrapping within this width.
            layout.setWidth(MAX_PREFERRED_WIDTH);
            bounds = layout.getBounds();
        }
        // Never shorter than one font line, so empty text still reserves a line of height.
        return new Point(bounds.width, Math.max(bounds.height, getFontHeight()));
    }

    private int getFontHeight() {
        GC gc = new GC(this);
        try {
            return gc.getFontMetrics().getHeight();
        } finally {
            gc.dispose();
        }
    }

    private void paint(Event e) {
        GC gc = e.gc;
        Rectangle client = getClientArea();
        gc.setBackground(getBackground());
        gc.fillRectangle(client);

        layout.setFont(getFont());
        layout.setWidth(Math.max(1, client.width));

        int start = Math.min(anchor, caret);
        int end = Math.max(anchor, caret);

        gc.setForeground(getForeground());
        if (!text.isEmpty()) {
            // the layout keeps styles between paints, so clear the previous highlight first
            layout.setStyle(null, 0, text.length() - 1);
            // setStyle takes an inclusive end, hence end - 1; with anchor 7 and caret 3,
            // characters 3 to 6 are highlighted.
            if (start != end) {
                layout.setStyle(
                        new TextStyle(null, getDisplay().getSystemColor(SWT.COLOR_WHITE), getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION)),
                        start, end - 1);
            }
        }
        layout.draw(gc, 0, 0);
    }

    private int offsetAt(int x, int y) {
        // hit-test against the current client width
        layout.setWidth(Math.max(1, getClientArea().width));
        int[] trailing = new int[1];
        // trailing is 1 when the point falls in the trailing half of a character; clicking the
        // right half of character 4 gives offset 5, clamped to the text length.
        int offset = layout.getOffset(x, y, trailing);
        return Math.min(text.length(), offset + trailing[0]);
    }

    private void mouseDown(Event e) {
        // Only the primary button selects, and empty text has no offsets to select.
        if (e.button != 1 || text.isEmpty()) {
            return;
        }
        int offset = offsetAt(e.x, e.y);
        // Three or more clicks select all, two select the surrounding run, and one collapses the
        // selection and starts a drag.
        if (e.count >= 3) {
            selectAll();
        } else if (e.count == 2) {
            selectRunAround(offset);
        } else {
            caret = offset;
            anchor = offset;
            dragging = true;
            redraw();
        }
        // Takes focus so the MOD1 shortcuts reach keyDown.
        setFocus();
    }

    private void mouseMove(Event e) {
        if (dragging) {
            caret = offsetAt(e.x, e.y);
            redraw();
        }
    }

    /** Double-click selects the run of non-whitespace text around the offset. */
    private void selectRunAround(int offset) {
        // In "foo bar", offset 5 scans back to 4 and forward to 7, so anchor 4 and caret 7 select
        // "bar".
        int startIx = Math.min(offset, text.length());
        int endIx = startIx;
        while (startIx > 0 && !Character.isWhitespace(text.charAt(startIx - 1))) {
            startIx--;
        }
        while (endIx < text.length() && !Character.isWhitespace(text.charAt(endIx))) {
            endIx++;
        }
        anchor = startIx;
        caret = endIx;
        // Ends any drag so that mouse moves after a double-click do not replace the selected run.
        dragging = false;
        redraw();
    }

    private void keyDown(Event e) {
        boolean command = (e.stateMask & SWT.MOD1) != 0;
        // Both letter cases are accepted, since keyCode may come as either.
        if (command && (e.keyCode == 'c' || e.keyCode == 'C')) {
            copy();
        } else if (command && (e.keyCode == 'a' || e.keyCode == 'A')) {
            selectAll();
        }
    }

    private boolean hasSelection() {
        return anchor != caret;
    }

    void selectAll() {
        anchor = 0;
        caret = text.length();
        redraw();
    }

    void copy() {
        if (!hasSelection()) {
            return;
        }
        String selected = text.substring(Math.min(anchor, caret), Math.max(anchor, caret));
        // A new clipboard is made for each copy and disposed in finally even if setContents fails.
        Clipboard clipboard = new Clipboard(getDisplay());
        try {
            clipboard.setContents(new Object[] { selected }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }
}
