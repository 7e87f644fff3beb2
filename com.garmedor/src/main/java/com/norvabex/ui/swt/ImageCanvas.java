/*
 * Paints one image at the top-left corner; its preferred size is the image size plus the border on
 * both sides. A null or disposed image paints nothing and sizes to the border alone.
 */
package com.norvabex.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows one image at its natural size. The image stays owned by the caller.
 */
public class ImageCanvas extends Canvas {
  private Image image;

  public ImageCanvas(Composite parent, int style) {
    super(parent, style);
    addListener(SWT.Paint, e -> {
      if (image != null && !image.isDisposed())
        e.gc.drawImage(image, 0, 0);
    });
  }

  public Image getImage() {
    return image;
  }

  public void setImage(Image image) {
    this.image = image;
    // Only repaints; a new image size takes effect when the parent lays out again.
    redraw();
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    Rectangle bounds = image != null && !image.isDisposed() ? image.getBounds() : new Rectangle(0, 0, 0, 0);
    // The border is counted on both sides of each dimension.
    int border = getBorderWidth() * 2;
    return new Point(wHint != SWT.DEFAULT ? wHint : bounds.width + border,
        hHint != SWT.DEFAULT ? hHint : bounds.height + border);
  }
}
