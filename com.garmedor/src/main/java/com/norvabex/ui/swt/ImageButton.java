/*
 * Shows one of four images by tracking whether the pointer is inside and whether button 1 is down.
 * Each mouse listener updates those flags and calls updateImage, which picks disabled, pressed,
 * hover or default in that order and falls back to the default when the chosen image is null. A
 * click needs a button-1 press, then a release inside the client area while enabled.
 */
package com.norvabex.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A button drawn from images: default, hover, pressed and disabled. A click (button 1 released
 * over the button) calls {@link #handleSelection()}.
 */
public class ImageButton extends ImageCanvas {
  private Image defaultImage;
  private Image hoverImage;
  private Image downImage;
  private Image disabledImage;
  private boolean inside;
  private boolean down;

  public ImageButton(Composite parent, int style) {
    super(parent, style);
    addListener(SWT.MouseEnter, e -> {
      inside = true;
      updateImage();
    });
    addListener(SWT.MouseExit, e -> {
      inside = false;
      updateImage();
    });
    addListener(SWT.MouseDown, e -> {
      if (e.button == 1) {
        down = true;
        updateImage();
      }
    });
    addListener(SWT.MouseUp, this::mouseUp);
  }

  private void mouseUp(Event e) {
    // A release without a matching press on this button is ignored.
    if (e.button != 1 || !down)
      return;
    down = false;
    // Taken from the release point rather than from the last enter or exit event.
    inside = getClientArea().contains(e.x, e.y);
    updateImage();
    if (inside && isEnabled())
      handleSelection();
  }

  /** Called on a click; does nothing unless overridden. */
  protected void handleSelection() {
  }

  private void updateImage() {
    if (isDisposed())
      return;
    Image image;
    if (!isEnabled())
      image = disabledImage;
    else if (down && inside)
      image = downImage;
    else if (inside)
      image = hoverImage;
    else
      image = defaultImage;
    // A null hover, pressed or disabled image falls back to the default.
    setImage(image != null ? image : defaultImage);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    updateImage();
  }

  public Image getDefaultImage() {
    return defaultImage;
  }

  public void setDefaultImage(Image image) {
    defaultImage = image;
    updateImage();
  }

  public void setHoverImage(Image image) {
    // Setting hover, pressed or disabled images does not repaint; they appear on the next state
    // change.
    hoverImage = image;
  }

  public void setDownImage(Image image) {
    downImage = image;
  }

  public void setDisabledImage(Image image) {
    disabledImage = image;
  }
}
