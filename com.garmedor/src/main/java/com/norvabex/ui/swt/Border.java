package com.norvabex.ui.swt;

import java.awt.Insets;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * A border painted around a rectangle of a control; its insets say how much room it takes.
 */
public interface Border {
  Insets getInsets();

  /** Paints the border along the inside of bounds. */
  void paintBorder(Control control, GC gc, Rectangle bounds);

  /** Paints the border along the inside of AWT bounds. */
  default void paintBorder(Control control, GC gc, java.awt.Rectangle bounds) {
    paintBorder(control, gc, new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height));
  }

  void dispose();
}
