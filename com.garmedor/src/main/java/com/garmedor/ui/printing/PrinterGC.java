/*
 * Forwards each drawing, colour and clipping call of IPrinterGC to a single SWT GC created on the
 * given drawable when the object is built. Colours and clipping set here stay on that GC and apply
 * to every later drawing call until changed, and dispose must be called once drawing is over.
 */
package com.garmedor.ui.printing;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

/**
 * An IPrinterGC that draws straight on an SWT GC made for a drawable: a printer for real pages,
 * an image for pages that are only measured or recorded.
 */
public class PrinterGC implements IPrinterGC
{
    // Fields

    protected final GC gc;

    // Constructors

    public PrinterGC(final Drawable drawable)
    {
        // The GC is created once and every method works through it until dispose.
        gc = new GC(drawable);
    }

    // 'Methods'

    @Override
    public void dispose()
    {
        // Frees the GC's native resources; SWT throws on any drawing call after this.
        gc.dispose();
    }

    @Override
    public void drawImage(final Image image, final int x, final int y, final int width, final int height)
    {
        final Rectangle bounds = image.getBounds();
        // Scales the whole image into the target box, so a 100x50 image drawn at width 200 and
        // height 100 is doubled in each direction.
        gc.drawImage(image, 0, 0, bounds.width, bounds.height, x, y, width, height);
    }

    @Override
    public void drawLine(final int x1, final int y1, final int x2, final int y2)
    {
        gc.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawRectangle(final int x, final int y, final int width, final int height)
    {
        gc.drawRectangle(x, y, width, height);
    }

    @Override
    public void drawText(final TextLayout textLayout, final int x, final int y)
    {
        // The layout draws itself onto this GC, using its own font and styles.
        textLayout.draw(gc, x, y);
    }

    @Override
    public void fillRectangle(final int x, final int y, final int width, final int height)
    {
        gc.fillRectangle(x, y, width, height);
    }

    @Override
    public Color getBackground()
    {
        return gc.getBackground();
    }

    @Override
    public Rectangle getClipping()
    {
        return gc.getClipping();
    }

    @Override
    public Color getForeground()
    {
        return gc.getForeground();
    }

    @Override
    public void setBackground(final Color color)
    {
        gc.setBackground(color);
    }

    @Override
    public void setClipping(final int x, final int y, final int width, final int height)
    {
        // Confines every later drawing call to this rectangle until the clipping is set again.
        gc.setClipping(x, y, width, height);
    }

    @Override
    public void setForeground(final Color color)
    {
        gc.setForeground(color);
    }
}
