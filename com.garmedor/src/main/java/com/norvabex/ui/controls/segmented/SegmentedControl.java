/*
 * Draws a row of segments inside one rounded outline and turns left-button clicks into
 * SWT.Selection events. Segment widths come from their content (image width or mnemonic text
 * extent, plus padding) and are scaled to fill the outline's width. Hit testing, painting and
 * getSegmentBounds all recompute that layout through layoutSegments. A press records the segment
 * under the mouse in pressed, and only a release over that same segment counts as a click. A click
 * updates the selection as the mode says and notifies listeners. Setters change the shared Segment
 * objects and repaint.
 */
package com.norvabex.ui.controls.segmented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A row of segments inside one rounded outline, each a text or an icon. It draws the segments,
 * keeps their selection as its {@link SegmentSelectionMode} says and fires an SWT.Selection event
 * per click, with the segment as data and SWT.CHECK (32) or 0 as detail.
 */
public class SegmentedControl extends Canvas {
  private final SegmentTheme theme;
  private final SegmentSelectionMode mode;
  private final List<Segment> segments = new ArrayList<>();
  private boolean lightPalette = true;
  private Color borderColor;
  /**
   * SWT.DEFAULT makes computeSize measure the natural height instead.
   */
  private int fixedHeight = SWT.DEFAULT;
  /** Index of the segment under a pressed mouse button, or -1. */
  private int pressed = -1;

  public SegmentedControl(Composite parent, SegmentTheme theme, SegmentSelectionMode mode) {
    // Double buffering avoids flicker, since every paint refills the pressed and selected
    // segments.
    super(parent, SWT.DOUBLE_BUFFERED);
    this.theme = theme;
    this.mode = mode;
    addListener(SWT.Paint, e -> paint(e.gc));
    addListener(SWT.MouseDown, this::mouseDown);
    addListener(SWT.MouseUp, this::mouseUp);
    // The tooltip follows the segment under the pointer. It is reset only when the text differs,
    // so moving within one segment does not keep setting it.
    addListener(SWT.MouseMove, e -> {
      int ix = segmentAt(e.x, e.y);
      String tip = ix >= 0 ? segments.get(ix).tooltip : null;
      if (!java.util.Objects.equals(tip, getToolTipText()))
        setToolTipText(tip);
    });
  }

  /** The height of a text segmented control in the font of control. */
  public static int regularControlHeight(Control control) {
    GC gc = new GC(control);
    try {
      gc.setFont(control.getFont());
      SegmentTheme theme = SegmentTheme.TOOLBAR;
      // Font height plus padding above and below plus the inset on both sides; with TOOLBAR's padY
      // 3 and inset 1, a 15-pixel font gives 15 + 6 + 2 = 23. Images are not counted here, unlike
      // getNaturalHeight.
      return gc.getFontMetrics().getHeight() + 2 * theme.padY + 2 * theme.chromeInset;
    }
    finally {
      gc.dispose();
    }
  }

  public void setSegments(List<Segment> newSegments) {
    segments.clear();
    segments.addAll(newSegments);
    // A press index from the old list could point at another segment or past the end, so it is
    // cleared.
    pressed = -1;
    redraw();
  }

  /** The segments, in order; the same objects as the events carry. */
  public List<Segment> getSegments() {
    return Collections.unmodifiableList(segments);
  }

  public boolean isSelected(int index) {
    return segments.get(index).selected;
  }

  /** Sets a segment's selection without an event; in SINGLE mode selecting clears the others. */
  public void setSelected(int index, boolean selected) {
    if (selected && mode == SegmentSelectionMode.SINGLE) {
      for (Segment s : segments)
        s.selected = false;
    }
    // MOMENTARY never stores a selection. In SINGLE mode, deselecting one segment leaves the
    // others as they are.
    segments.get(index).selected = selected && mode != SegmentSelectionMode.MOMENTARY;
    redraw();
  }

  public void setEnabled(int index, boolean enabled) {
    segments.get(index).enabled = enabled;
    redraw();
  }

  public void setLabel(int index, String label) {
    segments.get(index).label = label;
    redraw();
  }

  public void setImage(int index, Image image) {
    segments.get(index).image = image;
    redraw();
  }

  public void setTooltip(int index, String tooltip) {
    // No redraw here: the tooltip is read again on the next mouse move.
    segments.get(index).tooltip = tooltip;
  }

  public void setLightPalette(boolean light) {
    lightPalette = light;
    redraw();
  }

  public void setBorderColor(Color color) {
    borderColor = color;
    redraw();
  }

  /** A fixed height for computeSize; SWT.DEFAULT for the natural height. */
  public void setFixedHeight(int height) {
    // Takes effect at the next layout, as nothing is redrawn or relaid out here.
    fixedHeight = height;
  }

  public int getChromeInset() {
    return theme.chromeInset;
  }

  public int getNaturalHeight() {
    GC gc = new GC(this);
    try {
      // The tallest image that is set and not disposed raises the height above the font height.
      int h = gc.getFontMetrics().getHeight();
      for (Segment s : segments) {
        if (s.image != null && !s.image.isDisposed())
          h = Math.max(h, s.image.getBounds().height);
      }
      return h + 2 * theme.padY + 2 * theme.chromeInset;
    }
    finally {
      gc.dispose();
    }
  }

  /** The color icons are drawn in, so they match the text. */
  public RGB getInkColor() {
    return ink().getRGB();
  }

  private Color ink() {
    return getDisplay().getSystemColor(lightPalette ? SWT.COLOR_WIDGET_FOREGROUND : SWT.COLOR_WHITE);
  }

  public void addSelectionListener(SelectionListener listener) {
    checkWidget();
    // One TypedListener serves both event types, though click fires only SWT.Selection.
    TypedListener typed = new TypedListener(listener);
    addListener(SWT.Selection, typed);
    addListener(SWT.DefaultSelection, typed);
  }

  private int[] widths(GC gc) {
    int[] widths = new int[segments.size()];
    for (int i = 0; i < widths.length; i++) {
      Segment s = segments.get(i);
      // An image that is set and not disposed wins over the label; a null label measures as empty
      // text.
      int w = s.image != null && !s.image.isDisposed() ? s.image.getBounds().width
          : gc.textExtent(s.label == null ? "" : s.label, SWT.DRAW_MNEMONIC).x;
      widths[i] = w + 2 * theme.padX;
    }
    return widths;
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    GC gc = new GC(this);
    // One extra pixel per segment leaves room for the divider lines; e.g. widths 30 and 40 with
    // inset 1 give 2 + 31 + 41 = 74.
    int width = 2 * theme.chromeInset;
    try {
      for (int w : widths(gc))
        width += w + 1;
    }
    finally {
      gc.dispose();
    }
    int height = fixedHeight != SWT.DEFAULT ? fixedHeight : getNaturalHeight();
    return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
  }

  /** The bounds of the outline. */
  private Rectangle outline() {
    Rectangle area = getClientArea();
    int inset = theme.chromeInset;
    // Subtracting 1 keeps the outline's right and bottom edges inside the client area; a negative
    // size from a tiny area is clamped to 0.
    return new Rectangle(area.x + inset, area.y + inset, Math.max(0, area.width - 2 * inset - 1),
        Math.max(0, area.height - 2 * inset - 1));
  }

  /** Segment bounds in control coordinates; segments share the outline's width by their content. */
  private Rectangle[] layoutSegments() {
    Rectangle outline = outline();
    Rectangle[] bounds = new Rectangle[segments.size()];
    if (bounds.length == 0)
      return bounds;
    GC gc = new GC(this);
    int[] widths;
    try {
      widths = widths(gc);
    }
    finally {
      gc.dispose();
    }
    int total = 0;
    for (int w : widths)
      total += w;
    int x = outline.x;
    for (int i = 0; i < bounds.length; i++) {
      // Each right edge sits at the rounded share of the cumulative content width, so rounding
      // errors do not add up. The last segment ends exactly at the outline's right edge. E.g.
      // widths 30 and 90 in an outline 60 wide: the first segment ends at 60*30/120 = 15, and the
      // second fills 15 to 60. max(1, total) guards the division when all widths are zero.
      int right = i == bounds.length - 1 ? outline.x + outline.width
          : outline.x + (int) Math.round(outline.width * (double) sumTo(widths, i + 1) / Math.max(1, total));
      bounds[i] = new Rectangle(x, outline.y, Math.max(0, right - x), outline.height);
      x = right;
    }
    return bounds;
  }

  private static int sumTo(int[] values, int end) {
    int sum = 0;
    for (int i = 0; i < end; i++)
      sum += values[i];
    return sum;
  }

  /** The bounds of a segment, or null when there is no such segment. */
  public Rectangle getSegmentBounds(int index) {
    Rectangle[] bounds = layoutSegments();
    return index >= 0 && index < bounds.length ? bounds[index] : null;
  }

  private int segmentAt(int x, int y) {
    // Rectangle.contains excludes the right edge, so a point on a shared edge belongs to the
    // right-hand segment; a point outside every segment gives -1.
    Rectangle[] bounds = layoutSegments();
    for (int i = 0; i < bounds.length; i++) {
      if (bounds[i].contains(x, y))
        return i;
    }
    return -1;
  }

  private void mouseDown(Event e) {
    // Only the primary button on an enabled control starts a press, and a disabled segment records
    // no press.
    if (e.button != 1 || !isEnabled())
      return;
    int ix = segmentAt(e.x, e.y);
    pressed = ix >= 0 && segments.get(ix).enabled ? ix : -1;
    redraw();
  }

  private void mouseUp(Event e) {
    // The press is cleared before any check, so a release anywhere ends the pressed look.
    int ix = pressed;
    pressed = -1;
    redraw();
    // A click needs the release over the same segment as the press; dragging off the segment
    // cancels it.
    if (e.button != 1 || ix < 0 || ix != segmentAt(e.x, e.y))
      return;
    click(ix);
  }

  /** A click on a segment: changes its selection by the mode and fires the event. */
  private void click(int index) {
    Segment segment = segments.get(index);
    int detail = 0;
    if (mode == SegmentSelectionMode.SINGLE) {
      // In SINGLE mode a click toggles the segment. Selecting through setSelected also clears the
      // other segments before the event fires, so listeners see the new state.
      boolean select = !segment.selected;
      setSelected(index, select);
      detail = select ? SWT.CHECK : 0;
    }
    Event event = new Event();
    event.data = segment;
    event.detail = detail;
    event.index = index;
    // Listeners receive the index, the Segment object and a detail of SWT.CHECK when the segment
    // became selected, otherwise 0. In MOMENTARY mode the detail is always 0.
    notifyListeners(SWT.Selection, event);
  }

  private void paint(GC gc) {
    Rectangle outline = outline();
    // Nothing is drawn when the control is too small to hold an outline.
    if (outline.width <= 0 || outline.height <= 0)
      return;
    gc.setAntialias(SWT.ON);
    Color selectedFill = getDisplay().getSystemColor(lightPalette ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_DARK_GRAY);
    Color pressedFill = getDisplay().getSystemColor(lightPalette ? SWT.COLOR_WIDGET_LIGHT_SHADOW : SWT.COLOR_GRAY);
    Rectangle[] bounds = layoutSegments();
    for (int i = 0; i < bounds.length; i++) {
      Segment s = segments.get(i);
      Rectangle b = bounds[i];
      // The pressed fill takes precedence over the selected fill. The one-pixel offset leaves the
      // outline and the divider line on the left uncovered.
      if (i == pressed || s.selected) {
        gc.setBackground(i == pressed ? pressedFill : selectedFill);
        gc.fillRectangle(b.x + 1, b.y + 1, Math.max(0, b.width - 1), Math.max(0, b.height - 1));
      }
      boolean enabled = s.enabled && isEnabled();
      if (s.image != null && !s.image.isDisposed()) {
        Rectangle ib = s.image.getBounds();
        int x = b.x + (b.width - ib.width) / 2;
        int y = b.y + (b.height - ib.height) / 2;
        // Disabled images are drawn at reduced alpha, and full alpha is restored for everything
        // drawn afterwards.
        if (!enabled)
          gc.setAlpha(100);
        gc.drawImage(s.image, x, y);
        gc.setAlpha(255);
      }
      else if (s.label != null) {
        gc.setForeground(enabled ? ink() : getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        Point ext = gc.textExtent(s.label, SWT.DRAW_MNEMONIC);
        gc.drawText(s.label, b.x + (b.width - ext.x) / 2, b.y + (b.height - ext.y) / 2, SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT);
      }
    }
    Color border = borderColor != null && !borderColor.isDisposed() ? borderColor
        : getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
    gc.setForeground(border);
    // Dividers are drawn at the left edge of every segment but the first, after all fills, so no
    // fill covers them.
    for (int i = 1; i < bounds.length; i++)
      gc.drawLine(bounds[i].x, outline.y, bounds[i].x, outline.y + outline.height);
    gc.drawRoundRectangle(outline.x, outline.y, outline.width, outline.height, theme.arc, theme.arc);
  }
}
