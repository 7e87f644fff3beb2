package com.garmedor.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays the alert body out as one wrapping <b>flow</b>: the message followed by its action buttons,
 * which drop onto a second row only when there is not room to keep them beside the message.
 */
final class AlertBodyLayout extends Layout {

  /** The horizontal gap between message and buttons on one line. */
  static final int GAP = 12;

  /** The vertical gap when buttons wrap below the message. */
  static final int ROW_GAP = 6;

  private final Control message;
  private final Control buttons;

  AlertBodyLayout(final Control message, final Control buttons) {
    this.message = message;
    this.buttons = buttons;
  }

  private boolean hasButtons() {
    return buttons instanceof Composite && ((Composite) buttons).getChildren().length > 0;
  }

  /**
   * @param wHint the width the body must fit, in pixels, or {@code -1} to use each control's
   *     <em>preferred</em> width
   * @return the rectangles for the message and buttons, and the body size that holds them. Buttons
   *     ride beside the message if its one-line width fits the hint, else they drop below it
   *     left-aligned.
   */
  Placement place(final int wHint, final boolean flush) {
    final boolean hasButtons = hasButtons();
    // What the message wants with no width constraint.
    final Point wanted = message.computeSize(SWT.DEFAULT, SWT.DEFAULT, flush);
    final Point buttonSize = hasButtons ? buttons.computeSize(SWT.DEFAULT, SWT.DEFAULT, flush) : new Point(0, 0);

    if (!hasButtons) {
      final int width = wHint == SWT.DEFAULT ? wanted.x : wHint;
      // Only a real hint needs a second measure; with no hint the preferred size already answers.
      final Point messageSize = wHint == SWT.DEFAULT ? wanted : message.computeSize(width, SWT.DEFAULT, flush);
      return new Placement(
          new Rectangle(0, 0, width, messageSize.y), new Rectangle(0, 0, 0, 0), new Point(width, messageSize.y));
    }

    // One line only when the preferred height is no taller than at a very wide width.
    final boolean oneLine = wanted.y <= message.computeSize(32000, SWT.DEFAULT, flush).y;
    // For example, a 300-pixel message and 150-pixel buttons need 300 + 12 + 150 = 462 pixels to
    // share one row.
    final int oneLineWidth = wanted.x + GAP + buttonSize.x;

    if (oneLine && (wHint == SWT.DEFAULT || oneLineWidth <= wHint)) {
      // Beside: message and buttons vertically centered on one row.
      final int height = Math.max(wanted.y, buttonSize.y);
      // Each control is centered in the taller of the two, so a 20-pixel message beside 28-pixel
      // buttons gets y = 4.
      return new Placement(
          new Rectangle(0, (height - wanted.y) / 2, wanted.x, wanted.y),
          new Rectangle(wanted.x + GAP, (height - buttonSize.y) / 2, buttonSize.x, buttonSize.y),
          new Point(oneLineWidth, height));
    }

    // Below: the message wraps to the hint, or without one to the wider of message and buttons;
    // buttons left-aligned.
    final int width = wHint == SWT.DEFAULT ? Math.max(wanted.x, buttonSize.x) : wHint;
    final Point messageSize = message.computeSize(width, SWT.DEFAULT, flush);
    return new Placement(
        new Rectangle(0, 0, width, messageSize.y),
        new Rectangle(0, messageSize.y + ROW_GAP, Math.min(buttonSize.x, width), buttonSize.y),
        new Point(width, messageSize.y + ROW_GAP + buttonSize.y));
  }

  @Override
  protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flush) {
    final Point p = place(wHint, flush).size;
    return new Point(p.x, p.y);
  }

  @Override
  protected void layout(final Composite composite, final boolean flush) {
    // The real client width is passed as the hint, so layout takes the same beside-or-below choice
    // that computeSize gave for that width.
    final Placement p = place(composite.getClientArea().width, flush);
    message.setBounds(p.message);
    final boolean hasButtons = hasButtons();
    // An empty button row is hidden, because place gave it a zero rectangle and layout leaves its
    // old bounds alone.
    buttons.setVisible(hasButtons);
    if (hasButtons) {
      buttons.setBounds(p.buttons);
    }
  }

  /** Where each control lands, and the size the body needs to show them all. */
  static final class Placement {
    final Rectangle message;
    final Rectangle buttons;
    final Point size;

    Placement(final Rectangle message, final Rectangle buttons, final Point size) {
      this.message = message;
      this.buttons = buttons;
      this.size = size;
    }
  }
}
