package com.garmedor.internal.ui;

import com.garmedor.ui.AccentColor;
import com.garmedor.ui.ActionCanvas;
import com.garmedor.ui.AlertAction;
import com.garmedor.ui.PillPalette;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A flat, rounded pill for an {@linkplain AlertAction action} button, painted by hand (see {@link
 * ActionCanvas}) with colors from {@link PillPalette}.
 */
final class AlertPill extends ActionCanvas {

  /** Horizontal padding on each side of the label. */
  private static final int PAD_X = 12;

  private final boolean primary;
  private final Supplier<RGB> tint;

  AlertPill(final Composite parent, final AlertAction alertAction, final Supplier<RGB> tint) {
    super(parent, alertAction.action());
    primary = alertAction.isPrimary();
    this.tint = tint;
    setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
  }

  @Override
  protected int contentWidth(final GC gc) {
    // The pill is the label plus 12 pixels on each side, e.g. an 18-pixel-wide "OK" gives 42.
    return gc.textExtent(text()).x + PAD_X * 2;
  }

  @Override
  protected int radius() {
    return 22;
  }

  @Override
  protected void draw(
      final GC gc,
      final Rectangle area,
      final RGB bg,
      final RGB fg,
      final boolean enabled,
      final boolean hover,
      final boolean pressed) {
    // With no tint, or a tint that yields null, the accent falls back to GARMEDOR_BLUE.
    final RGB accent = tint == null ? null : tint.get();
    final PillPalette colors = PillPalette.ofAction(
        bg, fg, accent == null ? AccentColor.GARMEDOR_BLUE : accent, primary, enabled, hover, pressed);

    // A null fill paints no background, so the pill shows only a border, with the parent showing
    // through.
    if (colors.fill != null) {
      gc.setBackground(color(colors.fill));
      gc.fillRoundRectangle(0, 0, area.width, area.height, radius(), radius());
    }
    gc.setForeground(color(colors.border));
    // The outline is one pixel smaller than the area so its right and bottom edges stay inside the
    // canvas.
    gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, radius(), radius());
    gc.setForeground(color(colors.text));
    final Point extent = gc.textExtent(text());
    // The label is centered and drawn transparent so the pill's fill shows behind the text.
    gc.drawString(text(), (area.width - extent.x) / 2, (area.height - extent.y) / 2, true);
  }
}
