package com.norvabex.ui.swt;

import java.awt.Insets;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Two one-pixel lines, an outer and an inner one in system colors, with a gap between them and
 * the content.
 */
public class BorderDoubleLine implements Border {
  private final Color outer;
  private final Color inner;
  private final Insets gap;
  private final int lineWidth;

  /**
   * @param outerColorId SWT.COLOR_* of the outer line
   * @param innerColorId SWT.COLOR_* of the inner line
   * @param gap room left between the lines and the content
   * @param lineWidth GC line width (0 is the thinnest)
   */
  public BorderDoubleLine(Display display, int outerColorId, int innerColorId, Insets gap, int lineWidth) {
    this.outer = display.getSystemColor(outerColorId);
    this.inner = display.getSystemColor(innerColorId);
    this.gap = gap;
    this.lineWidth = lineWidth;
  }

  public BorderDoubleLine(Display display, int outerColorId, int innerColorId, int gap, int lineWidth) {
    this(display, outerColorId, innerColorId, new Insets(gap, gap, gap, gap), lineWidth);
  }

  private int lines() {
    return 2 * Math.max(1, lineWidth);
  }

  @Override
  public Insets getInsets() {
    int l = lines();
    return new Insets(gap.top + l, gap.left + l, gap.bottom + l, gap.right + l);
  }

  @Override
  public void paintBorder(Control control, GC gc, Rectangle bounds) {
    int w = Math.max(1, lineWidth);
    Color oldFg = gc.getForeground();
    int oldWidth = gc.getLineWidth();
    gc.setLineWidth(lineWidth);
    gc.setForeground(outer);
    gc.drawRectangle(bounds.x, bounds.y, bounds.width - w, bounds.height - w);
    gc.setForeground(inner);
    gc.drawRectangle(bounds.x + w, bounds.y + w, bounds.width - 3 * w, bounds.height - 3 * w);
    gc.setLineWidth(oldWidth);
    gc.setForeground(oldFg);
  }

  @Override
  public void dispose() {
    // System colors are not disposed.
  }
}
