/*
 * Draws the toolbar stop glyph at whatever zoom JFace asks for, by rasterizing two anti-aliased
 * white-on-black shapes with SWT and merging them pixel by pixel into a 24-bit image with alpha.
 * descriptor passes render to JFace as a data provider, so each zoom gets an image built at its
 * own pixel size rather than a scaled bitmap. render calls mask twice, once for the disc and once
 * for the square outlined by roundedSquare. Both shapes are laid out in a 32-unit design space
 * that a transform scales to the target size.
 */
package com.garmedor.ui.actions;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/**
 * Toolbar "Stop" glyph: a red disc with a white rounded square, rendered for each zoom level.
 *
 * <p>The disc and the square are drawn as anti-aliased grayscale masks; the disc mask becomes
 * the alpha channel and the square mask blends the red toward white.</p>
 */
public final class StopButtonIcon {

  static final int SIZE = 32;
  static final RGB RED = new RGB(0xF0, 0x3E, 0x3E);

  private StopButtonIcon() {}

  public static ImageDescriptor descriptor() {
    return ImageDescriptor.createFromImageDataProvider(zoom -> render(Display.getCurrent(), zoom));
  }

  static ImageData render(final Display display, final int zoom) {
    // Rounds the design size to pixels, e.g. zoom 150 gives 32*150/100 = 48; Math.max keeps a tiny
    // zoom at one pixel at least.
    final int px = Math.max(1, Math.round(SIZE * zoom / 100.0f));
    // Design units to pixels, e.g. 48/32 = 1.5, applied as the transform in mask.
    final float s = (float) px / SIZE;
    final ImageData discMask = mask(display, px, s, true);
    final ImageData squareMask = mask(display, px, s, false);

    final ImageData out = new ImageData(px, px, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
    final byte[] alpha = new byte[px * px];
    for (int y = 0; y < px; y++) {
      for (int x = 0; x < px; x++) {
        // The masks are grey, so the red channel alone holds shape coverage from 0 (outside) to
        // 255 (fully inside).
        final int disc = discMask.palette.getRGB(discMask.getPixel(x, y)).red;
        final int sq = squareMask.palette.getRGB(squareMask.getPixel(x, y)).red;
        // Linear blend toward white by square coverage: sq 0 keeps the red, sq 255 gives white;
        // for green at sq 128, 62 + 193*128/255 = 158.
        final int r = RED.red + (255 - RED.red) * sq / 255;
        final int g = RED.green + (255 - RED.green) * sq / 255;
        final int b = RED.blue + (255 - RED.blue) * sq / 255;
        out.setPixel(x, y, out.palette.getPixel(new RGB(r, g, b)));
        // Disc coverage becomes alpha, so pixels outside the disc are transparent and its edge
        // pixels partly transparent.
        alpha[y * px + x] = (byte) disc;
      }
    }
    out.alphaData = alpha;
    return out;
  }

  /**
   * Paints one white shape on a black px-by-px canvas and returns its pixel data; disc chooses the
   * circle, otherwise the rounded square.
   */
  private static ImageData mask(final Display display, final int px, final float s, final boolean disc) {
    final Image canvas = new Image(display, px, px);
    final GC gc = new GC(canvas);
    final Transform t = new Transform(display, s, 0, 0, s, 0, 0);
    final Path p = new Path(display);
    try {
      gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
      // Filled before the transform is set, so the black covers the whole canvas in pixel units
      // and uncovered pixels read as 0.
      gc.fillRectangle(0, 0, px, px);
      gc.setAntialias(SWT.ON);
      gc.setTransform(t);
      gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
      if (disc) {
        // Circle of diameter 24 in a box from 4 to 28, centred at 16 in the 32-unit space.
        p.addArc(4, 4, 24, 24, 0, 360);
      } else {
        // Square from 11.25 to 20.75, which is also centred at 16, with corners of radius 2.2.
        roundedSquare(p, 11.25f, 11.25f, 9.5f, 2.2f);
      }
      gc.fillPath(p);
      gc.setTransform(null);
      return canvas.getImageData();
    } finally {
      // The finally block frees the native path, transform, GC and image even if drawing throws;
      // the return value is computed before it runs.
      p.dispose();
      t.dispose();
      gc.dispose();
      canvas.dispose();
    }
  }

  /**
   * Traces the outline clockwise from the top edge; each corner is a quadratic curve whose control
   * point is the square's sharp corner, cutting r off each side.
   */
  private static void roundedSquare(final Path p, final float x, final float y, final float size, final float r) {
    p.moveTo(x + r, y);
    p.lineTo(x + size - r, y);
    p.quadTo(x + size, y, x + size, y + r);
    p.lineTo(x + size, y + size - r);
    p.quadTo(x + size, y + size, x + size - r, y + size);
    p.lineTo(x + r, y + size);
    p.quadTo(x, y + size, x, y + size - r);
    p.lineTo(x, y + r);
    p.quadTo(x, y, x + r, y);
    p.close();
  }
}
