/*
 * Hosts a single-line Text inside an outline that the composite paints itself, with an optional
 * arrow column on the right that opens a pop-up menu of presets. Enter in the Text is re-sent from
 * the composite as DefaultSelection, and picking a preset sets the text and sends Selection, so
 * one listener from addSelectionListener hears both. outline() and arrowBounds() are shared by
 * painting, mouse hit testing and FieldLayout, so the drawn arrow, the clickable area and the
 * Text's bounds all line up. The width, height and item setters take effect at the next layout or
 * menu opening.
 */
package com.norvabex.ui.controls.segmented;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A text field in the outline of a {@link SegmentedControl}, optionally with a drop-down arrow
 * that offers preset values. Enter fires SWT.DefaultSelection; picking a preset sets the text and
 * fires SWT.Selection.
 */
public class SegmentedField extends Composite {
  private static final SegmentTheme THEME = SegmentTheme.TOOLBAR;
  private static final int ARROW_WIDTH = 14;

  private final Text text;
  private final boolean dropDown;
  /**
   * Starts empty, so a drop-down field opens an empty menu until setItems is called.
   */
  private String[] items = new String[0];
  private Color borderColor;
  /**
   * SWT.DEFAULT here means the height is worked out from the Text's preferred height in
   * FieldLayout.computeSize.
   */
  private int fixedHeight = SWT.DEFAULT;
  private int textWidth = SWT.DEFAULT;

  public SegmentedField(Composite parent, int align, boolean dropDown) {
    super(parent, SWT.DOUBLE_BUFFERED);
    this.dropDown = dropDown;
    text = new Text(this, SWT.SINGLE | align);
    // The Enter event is re-fired from the composite because addSelectionListener registers on the
    // composite, not on the Text.
    text.addListener(SWT.DefaultSelection, e -> notifyListeners(SWT.DefaultSelection, new Event()));
    setLayout(new FieldLayout());
    addListener(SWT.Paint, e -> paint(e.gc));
    addListener(SWT.MouseDown, e -> {
      // Only a left click on an enabled field inside the arrow column opens the menu; clicks over
      // the Text go to the Text itself.
      if (e.button == 1 && this.dropDown && isEnabled() && arrowBounds().contains(e.x, e.y))
        showItems();
    });
  }

  public Text getTextControl() {
    return text;
  }

  public String getText() {
    return text.getText();
  }

  public void setText(String value) {
    text.setText(value);
  }

  public void setTextLimit(int limit) {
    text.setTextLimit(limit);
  }

  /** The width of the text area in pixels. */
  public void setTextWidth(int width) {
    // Triggers no relayout; the new width is used the next time the field is sized.
    textWidth = width;
  }

  /** The presets of the drop-down. */
  public void setItems(String[] items) {
    this.items = items.clone();
  }

  public void setBorderColor(Color color) {
    borderColor = color;
    redraw();
  }

  public void setFixedHeight(int height) {
    fixedHeight = height;
  }

  public void addSelectionListener(SelectionListener listener) {
    checkWidget();
    // Registered for both event types, so the TypedListener calls widgetSelected for a preset pick
    // and widgetDefaultSelected for Enter.
    TypedListener typed = new TypedListener(listener);
    addListener(SWT.Selection, typed);
    addListener(SWT.DefaultSelection, typed);
  }

  public void addModifyListener(ModifyListener listener) {
    text.addModifyListener(listener);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // The child Text is switched too so that it is drawn disabled, and the redraw repaints the
    // arrow in the disabled color.
    text.setEnabled(enabled);
    redraw();
  }

  @Override
  public void setToolTipText(String tip) {
    super.setToolTipText(tip);
    text.setToolTipText(tip);
  }

  private void showItems() {
    // A fresh menu is built on each opening from the current items.
    Menu menu = new Menu(getShell(), SWT.POP_UP);
    for (String item : items) {
      MenuItem mi = new MenuItem(menu, SWT.PUSH);
      mi.setText(item);
      mi.addListener(SWT.Selection, e -> {
        text.setText(item);
        notifyListeners(SWT.Selection, new Event());
      });
    }
    // Disposal waits for a later turn of the event loop instead of running inside the Hide
    // listener.
    menu.addListener(SWT.Hide, e -> getDisplay().asyncExec(menu::dispose));
    Rectangle b = getClientArea();
    // Opens at the field's bottom-left corner, converted to display coordinates.
    menu.setLocation(toDisplay(b.x, b.y + b.height));
    menu.setVisible(true);
  }

  private Rectangle outline() {
    Rectangle area = getClientArea();
    int inset = THEME.chromeInset;
    // One pixel is taken off each size because SWT outline drawing covers width + 1 pixels; a
    // 100x24 area with inset 2 gives (2, 2, 95, 19).
    return new Rectangle(area.x + inset, area.y + inset, Math.max(0, area.width - 2 * inset - 1),
        Math.max(0, area.height - 2 * inset - 1));
  }

  private Rectangle arrowBounds() {
    Rectangle o = outline();
    // An empty rectangle when there is no arrow, so contains() is false and mouse clicks never
    // open a menu.
    return dropDown ? new Rectangle(o.x + o.width - ARROW_WIDTH, o.y, ARROW_WIDTH, o.height) : new Rectangle(0, 0, 0, 0);
  }

  private void paint(GC gc) {
    Rectangle o = outline();
    gc.setAntialias(SWT.ON);
    // Filling with the Text's background makes the outline's interior match the Text.
    gc.setBackground(text.getBackground());
    gc.fillRoundRectangle(o.x, o.y, o.width, o.height, THEME.arc, THEME.arc);
    gc.setForeground(borderColor != null && !borderColor.isDisposed() ? borderColor
        : getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
    gc.drawRoundRectangle(o.x, o.y, o.width, o.height, THEME.arc, THEME.arc);
    if (dropDown) {
      Rectangle a = arrowBounds();
      // Vertical separator at the left edge of the arrow column.
      gc.drawLine(a.x, a.y, a.x, a.y + a.height);
      gc.setBackground(getDisplay().getSystemColor(isEnabled() ? SWT.COLOR_WIDGET_FOREGROUND : SWT.COLOR_WIDGET_NORMAL_SHADOW));
      int cx = a.x + a.width / 2, cy = a.y + a.height / 2;
      // Downward-pointing triangle around the arrow's centre; for an arrow at (83, 2, 14, 19) the
      // centre is (90, 11).
      gc.fillPolygon(new int[] { cx - 3, cy - 1, cx + 4, cy - 1, cx, cy + 3 });
    }
  }

  /** Places the text inside the outline, left of the arrow. */
  private class FieldLayout extends Layout {
    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
      Point t = text.computeSize(textWidth, SWT.DEFAULT, flushCache);
      // Text width plus horizontal padding, the inset on both sides and the arrow column.
      int w = t.x + 2 * THEME.padX / 2 + 2 * THEME.chromeInset + (dropDown ? ARROW_WIDTH : 0);
      // A fixed height overrides the one computed from the Text and the padding.
      int h = fixedHeight != SWT.DEFAULT ? fixedHeight : t.y + 2 * THEME.padY + 2 * THEME.chromeInset;
      return new Point(wHint != SWT.DEFAULT ? wHint : w, hHint != SWT.DEFAULT ? hHint : h);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
      Rectangle o = outline();
      // Uses the Text's natural height, whatever textWidth is set to.
      int h = text.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
      int x = o.x + THEME.padX / 2;
      int w = o.width - THEME.padX - (dropDown ? ARROW_WIDTH : 0);
      // The Text starts padX/2 inside the outline, leaves padX/2 before the arrow, is centred
      // vertically at least one pixel below the top, and is clipped to the outline height minus 2;
      // with outline height 19 and text height 15 it lands at o.y + 2 with height 15.
      text.setBounds(x, o.y + Math.max(1, (o.height - h) / 2), Math.max(0, w), Math.min(h, Math.max(0, o.height - 2)));
    }
  }
}
