/*
 * Provides a canvas that shows one page image stretched over its client area, framed by a border
 * in the system widget-border color. It tracks whether it owns the current image and disposes an
 * owned image when it is replaced or when the canvas is disposed. Images produced by replaying
 * deferred drawables are always owned, while images passed in directly are not, unless flagged
 * otherwise.
 */
package com.garmedor.internal.ui.printing;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class PreviewPrinterPage extends Canvas
{
    // Constants

    private static final int LINE_WIDTH = 2;

    // Fields

    private Image image;
    private boolean imageIsDisposable;

    // Constructors

    public PreviewPrinterPage(final Composite parent, final int style)
    {
        super(parent, style);

        final Color borderColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_BORDER);

        addPaintListener(new PaintListener()
        {
            @Override
            public void paintControl(final PaintEvent e)
            {
                if (image == null)
                    return;

                final Rectangle clientArea = getClientArea();
                final Rectangle imageBounds = image.getBounds();
                // The whole image is scaled to the client area, so the preview follows the size
                // that PreviewPrinterLayout gives the canvas.
                e.gc.drawImage(image, 0, 0, imageBounds.width, imageBounds.height, clientArea.x, clientArea.y, clientArea.width, clientArea.height);
                e.gc.setForeground(borderColor);
                e.gc.setLineWidth(LINE_WIDTH);
                // The 1-pixel inset with a 2-pixel line keeps the whole border inside the client
                // area.
                e.gc.drawRectangle(clientArea.x + 1, clientArea.y + 1, clientArea.width - 2, clientArea.height - 2);
            }
        });

        addListener(SWT.Dispose, new Listener()
        {
            @Override
            public void handleEvent(final Event event)
            {
                // Only an owned image is freed, and isDisposed guards against freeing it twice.
                if (imageIsDisposable && image != null && !image.isDisposed())
                    image.dispose();
            }
        });
    }

    // 'Methods'

    public void setImage(final IDeferredDrawable deferredDrawable, final int width, final int height)
    {
        final Device device = getDisplay();
        // The image is created on the display, not the printer, so it can be painted on screen.
        final Image image = new Image(device, width, height);
        final GC gc = new GC(image);
        try
        {
            // The GC is freed in finally before the image is handed over, so the canvas never
            // draws from an image that still has a GC open on it.
            deferredDrawable.draw(gc, device);
        }
        finally
        {
            gc.dispose();
        }
        setImage(image, true);
    }

    public void setImage(final Image image)
    {
        // An image passed in here stays owned by the caller and is never disposed by this canvas.
        setImage(image, false);
    }

    public void setImage(final Image image, final boolean imageIsDisposable)
    {
        // Setting the same image again is a no-op, which avoids disposing an image that is still
        // in use.
        if (this.image != image)
        {
            if (this.imageIsDisposable && this.image != null)
                this.image.dispose();
            this.image = image;
            this.imageIsDisposable = imageIsDisposable;

            redraw();
            // A null image hides the canvas instead of painting it empty.
            setVisible(this.image != null);
        }
    }
}
