/*
 * Adapts a MenuCombo for content assist: contents are read through the combo's getText, while
 * writes, caret and popup position go through its StyledText.
 */
package com.garmedor.ui.fieldassist;

import com.garmedor.ui.MenuCombo;

import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Lets content assist read and write the text of a {@link MenuCombo} through its text control.
 */
public class MenuComboContentAdapter implements IControlContentAdapter {

  private static StyledText text(Control control) {
    return ((MenuCombo) control).getTextControl();
  }

  @Override
  public String getControlContents(Control control) {
    return ((MenuCombo) control).getText();
  }

  @Override
  public void setControlContents(Control control, String contents, int cursorPosition) {
    StyledText text = text(control);
    text.setText(contents);
    text.setCaretOffset(Math.min(cursorPosition, contents.length()));
  }

  @Override
  public void insertControlContents(Control control, String contents, int cursorPosition) {
    StyledText text = text(control);
    Point selection = text.getSelection();
    // The proposal replaces the selection, or is inserted at the caret when x equals y; the caret
    // lands cursorPosition characters into it, at most its end. For example, selection 3..5, "abc"
    // and cursorPosition 3 leave the caret at 6.
    text.replaceTextRange(selection.x, selection.y - selection.x, contents);
    text.setCaretOffset(selection.x + Math.min(cursorPosition, contents.length()));
  }

  @Override
  public int getCursorPosition(Control control) {
    return text(control).getCaretOffset();
  }

  @Override
  public Rectangle getInsertionBounds(Control control) {
    StyledText text = text(control);
    // The caret location is relative to the text control, so the control's own location is added
    // to express it in the parent's coordinates.
    Point caret = text.getLocationAtOffset(text.getCaretOffset());
    return new Rectangle(caret.x + text.getLocation().x, caret.y + text.getLocation().y, 1,
        text.getLineHeight());
  }

  @Override
  public void setCursorPosition(Control control, int index) {
    text(control).setCaretOffset(index);
  }
}
