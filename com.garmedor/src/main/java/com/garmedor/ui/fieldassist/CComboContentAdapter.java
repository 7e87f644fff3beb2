/*
 * Adapts a CCombo for JFace field assistance by reading and changing its text and selection, where
 * the selection's x is its start and y its end. Inserting replaces the selected range and leaves a
 * bare caret. The caret's screen bounds come from measuring, with the combo's font, the text up to
 * the selection end.
 */
package com.garmedor.ui.fieldassist;

import com.garmedor.ui.CCombo;

import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * An {@link IControlContentAdapter} implementation for {@link CCombo}s.
 */
public class CComboContentAdapter implements IControlContentAdapter {

    /*
     * @see IControlContentAdapter#getControlContents(Control)
     */
    public String getControlContents(Control control) {
        return ((CCombo) control).getText();
    }

    /*
     * @see IControlContentAdapter#getCursorPosition(Control)
     */
    public int getCursorPosition(Control control) {
        // The cursor position is the selection start, so when a range is selected this reports its
        // left edge.
        return ((CCombo) control).getSelection().x;
    }

    /*
     * @see IControlContentAdapter#getInsertionBounds(Control)
     */
    public Rectangle getInsertionBounds(Control control) {
        CCombo combo = (CCombo) control;
        // The selection end serves as the caret, and Math.min keeps substring in range if it lies
        // past the text.
        int caretOffset = combo.getSelection().y;
        String text = combo.getText();

        // The GC is made on the combo and freed in finally even if measuring throws.
        GC gc = new GC(combo);
        Point pt;
        try {
            gc.setFont(combo.getFont());
            pt = gc.textExtent(text.substring(0, Math.min(caretOffset, text.length())));
        } finally {
            gc.dispose();
        }

        Rectangle caret = combo.getClientArea();
        // The result is a one-pixel-wide bar at the client-area x plus the measured width,
        // spanning the client height; with client x 2 and "ab" measuring 14, the bar's x is 16.
        return new Rectangle(caret.x + pt.x, caret.y, 1, caret.height);
    }

    /*
     * @see IControlContentAdapter#insertControlContents(Control, String, int)
     */
    public void insertControlContents(Control control, String text, int cursorPosition) {
        CCombo combo = (CCombo) control;
        String oldText = combo.getText();
        Point sel = combo.getSelection();
        StringBuffer newText = new StringBuffer();
        // The selected range is replaced. For example, old text "hello" with selection (1,3) and
        // text "XY" gives "h" + "XY" + "lo" = "hXYlo", and the tail is skipped when the selection
        // reaches the end.
        newText.append(oldText.substring(0, sel.x));
        newText.append(text);
        if (sel.y < oldText.length()) {
            newText.append(oldText.substring(sel.y, oldText.length()));
        }
        combo.setText(newText.toString());
        // cursorPosition counts from the insertion start, so with sel.x 1 and cursorPosition 2 the
        // caret lands at 3, just after "XY"; sel is reused as a collapsed selection.
        sel.x = sel.x + cursorPosition;
        sel.y = sel.x;
        combo.setSelection(sel);
    }

    /*
     * @see IControlContentAdapter#setControlContents(Control, String, int)
     */
    public void setControlContents(Control control, String text, int cursorPosition) {
        CCombo combo = (CCombo) control;
        combo.setText(text);
        combo.setSelection(new Point(cursorPosition, cursorPosition));
    }

    /*
     * @see IControlContentAdapter#setCursorPosition(Control, int)
     */
    public void setCursorPosition(Control control, int index) {
        CCombo combo = (CCombo) control;
        combo.setSelection(new Point(index, index));
    }

}
