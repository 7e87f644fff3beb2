/*
 * A 16-pixel close box whose painting is handed to a CloseRenderer covering the whole canvas.
 * Mouse events move the renderer between NORMAL, HOT and HIT and redraw on each change. A click
 * counts only when the button-1 press and the release both happen over the box.
 */
package com.norvabex.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A small close box; a click calls {@link #handleSelection()}.
 */
public class CloseButton extends Canvas {
  private static final int SIZE = 16;

  private final CloseRenderer renderer = new CloseRenderer(new Rectangle(0, 0, SIZE, SIZE));

  public CloseButton(Composite parent, int style) {
    super(parent, style | SWT.DOUBLE_BUFFERED);
    // The renderer starts at NONE, which draws nothing.
    renderer.setState(CloseRenderer.State.NORMAL);
    addListener(SWT.Paint, e -> renderer.drawClose(e.gc, getDisplay()));
    addListener(SWT.MouseEnter, e -> setState(CloseRenderer.State.HOT));
    // Leaving the box while pressed falls back to NORMAL, so a press dragged out and back in no
    // longer counts as a click.
    addListener(SWT.MouseExit, e -> setState(CloseRenderer.State.NORMAL));
    addListener(SWT.MouseDown, e -> {
      if (e.button == 1)
        setState(CloseRenderer.State.HIT);
    });
    addListener(SWT.MouseUp, this::mouseUp);
  }

  private void mouseUp(Event e) {
    if (e.button != 1)
      return;
    // Read before setState below, which replaces HIT.
    boolean hit = renderer.getState() == CloseRenderer.State.HIT && renderer.isInside(new Point(e.x, e.y));
    setState(renderer.isInside(new Point(e.x, e.y)) ? CloseRenderer.State.HOT : CloseRenderer.State.NORMAL);
    if (hit)
      handleSelection();
  }

  private void setState(CloseRenderer.State state) {
    // Repaints only on a real change of state.
    if (!isDisposed() && renderer.getState() != state) {
      renderer.setState(state);
      redraw();
    }
  }

  /** Called on a click; does nothing unless overridden. */
  protected void handleSelection() {
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    return new Point(wHint != SWT.DEFAULT ? wHint : SIZE, hHint != SWT.DEFAULT ? hHint : SIZE);
  }
}
