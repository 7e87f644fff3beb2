/*
 * Holds a fixed rectangle and a state, and paints the box to match. NONE draws nothing; NORMAL
 * draws only a dark cross; HOT and HIT fill a rounded background, darker for HIT, behind a white
 * cross. Callers change the state and ask for the redraw.
 */
package com.norvabex.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Paints a close box (an "x") in a fixed rectangle, in the look of its state.
 */
public class CloseRenderer {
  public enum State {
    /** Not shown. */
    NONE,
    NORMAL,
    /** Pointer over the box. */
    HOT,
    /** Pressed. */
    HIT
  }

  private final Rectangle bounds;
  private State state = State.NONE;

  public CloseRenderer(Rectangle bounds) {
    this.bounds = bounds;
  }

  public Rectangle bounds() {
    // Returns a copy, so callers can't move the stored bounds.
    return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  public boolean isInside(Point pt) {
    return bounds.contains(pt);
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public void drawClose(GC gc, Display display) {
    if (state == State.NONE)
      return;
    if (state != State.NORMAL) {
      gc.setBackground(display.getSystemColor(state == State.HIT ? SWT.COLOR_WIDGET_DARK_SHADOW : SWT.COLOR_WIDGET_NORMAL_SHADOW));
      gc.fillRoundRectangle(bounds.x, bounds.y, bounds.width, bounds.height, 4, 4);
    }
    // For a 16-pixel box the inset is 4, so the cross runs from (4, 4) to (11, 11).
    int inset = Math.max(3, bounds.width / 4);
    int oldWidth = gc.getLineWidth();
    gc.setLineWidth(2);
    gc.setForeground(display.getSystemColor(state == State.NORMAL ? SWT.COLOR_WIDGET_DARK_SHADOW : SWT.COLOR_WHITE));
    int x1 = bounds.x + inset, y1 = bounds.y + inset;
    int x2 = bounds.x + bounds.width - inset - 1, y2 = bounds.y + bounds.height - inset - 1;
    gc.drawLine(x1, y1, x2, y2);
    gc.drawLine(x1, y2, x2, y1);
    // Only the line width is restored; the foreground and background stay as set here.
    gc.setLineWidth(oldWidth);
  }
}
