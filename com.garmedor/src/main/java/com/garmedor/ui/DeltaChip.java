/*
 * Paints a rounded pill button for an action, showing a small dot followed by the action's text.
 * The dot color is read from a supplier on every paint, and the pill's fill, border and text
 * colors come from PillPalette by on, toggle, hover and press state.
 */
package com.garmedor.ui;

import java.util.function.Supplier;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/** The colored-dot chip button. Paints the dot + label directly. */
public final class DeltaChip extends ActionCanvas
{
   /**
    * With text 40 pixels wide, contentWidth gives 8 + 8 + 5 + 40 + 10 = 71.
    */
   private static final int PAD_LEFT = 8, DOT = 8, GAP = 5, PAD_RIGHT = 10;
   private final Supplier<RGB> dotColor;

   public DeltaChip(Composite parent, IAction action, Supplier<RGB> dotColor)
   {
      super(parent, action);
      this.dotColor = dotColor;
   }

   @Override protected int contentWidth(GC gc)
   {
      return PAD_LEFT + DOT + GAP + gc.textExtent(text()).x + PAD_RIGHT;
   }

   @Override protected int radius()
   {
      return 22;
   }

   @Override protected void draw(GC gc, Rectangle r, RGB base, RGB primary,
      boolean canToggle, boolean hover, boolean press)
   {
      // A null supplier or a null color falls back to a mix of base and primary.
      RGB dot = dotColor == null ? null : dotColor.get();
      if(dot == null)
         dot = mix(base, primary, 0.55);
      boolean on = isOn();
      PillPalette p = PillPalette.of(base, primary, dot, on, canToggle, hover, press);
      RGB fill = p.fill, border = p.border, text = p.text;
      // A non-toggling chip dims its dot toward the base color.
      if(!canToggle)
         dot = mix(base, dot, 0.4);

      if(fill != null)
      {
         gc.setBackground(color(fill));
         gc.fillRoundRectangle(0, 0, r.width, r.height, radius(), radius());
      }
      gc.setForeground(color(border));
      // The border is one pixel smaller so its right and bottom edges fall inside the area.
      gc.drawRoundRectangle(0, 0, r.width - 1, r.height - 1, radius(), radius());

      // Centers the dot vertically; a height of 24 gives 8.
      int dotY = (r.height - DOT) / 2;
      if(on)
      {
         gc.setBackground(color(dot));
         gc.fillOval(PAD_LEFT, dotY, DOT, DOT);
      }
      else
      {
         gc.setForeground(color(mix(base, dot, 0.75)));
         gc.drawOval(PAD_LEFT, dotY, DOT - 1, DOT - 1);
      }

      gc.setForeground(color(text));
      Point ts = gc.textExtent(text());
      // Text starts after the dot and gap, at x 21, centered vertically and drawn with a
      // transparent background.
      gc.drawString(text(), PAD_LEFT + DOT + GAP, (r.height - ts.y) / 2, true);
   }
}
