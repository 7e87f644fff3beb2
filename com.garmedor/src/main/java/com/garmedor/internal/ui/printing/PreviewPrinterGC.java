package com.garmedor.internal.ui.printing;

import com.garmedor.ui.printing.PrinterGC;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextLayout;

public class PreviewPrinterGC extends PrinterGC
{
    // Fields

    private final DeferredDrawable deferredDrawable;
    private final Image image;

    // Constructors

    public PreviewPrinterGC(final Device device, final int width, final int height)
    {
        // The image is created here, which is why the constructor that takes an image is private
        // and this class always disposes it.
        this(new Image(device, width, height));
    }

    private PreviewPrinterGC(final Image image)
    {
        super(image);
        this.image = image;

        deferredDrawable = new DeferredDrawable();
    }

    // 'Methods'

    @Override
    public void dispose()
    {
        try
        {
            // The superclass is disposed before the image, and the image is freed even if that
            // step throws.
            super.dispose();
        }
        finally
        {
            image.dispose();
        }
    }

    @Override
    public void drawImage(final Image image, final int x, final int y, final int width, final int height)
    {
        // Only the image and its position are recorded, while the width and height arguments are
        // not passed on.
        this.deferredDrawable.add(new DeferredImage(image, x, y));
    }

    @Override
    public void drawLine(final int x1, final int y1, final int x2, final int y2)
    {
        // The current GC is passed so its color and line width are captured at call time, not at
        // replay time.
        this.deferredDrawable.add(new DeferredLineOrRectangle(DeferredLineOrRectangle.LINE, x1, y1, x2, y2, gc));
    }

    @Override
    public void drawRectangle(final int x, final int y, final int width, final int height)
    {
        // Width and height are converted to opposite corners: x = 10 with width = 30 becomes x2 =
        // 40.
        this.deferredDrawable.add(new DeferredLineOrRectangle(DeferredLineOrRectangle.DRAW_RECTANGLE, x, y, x + width, y + height, gc));
    }

    @Override
    public void drawText(final TextLayout textLayout, final int x, final int y)
    {
        // Clipping, foreground and font are snapshotted now, so later state changes do not alter
        // this text.
        this.deferredDrawable.add(new DeferredText(textLayout, x, y, gc));
    }

    @Override
    public void fillRectangle(final int x, final int y, final int width, final int height)
    {
        this.deferredDrawable.add(new DeferredLineOrRectangle(DeferredLineOrRectangle.FILL_RECTANGLE, x, y, x + width, y + height, gc));
    }

    public IDeferredDrawable getDeferredDrawable()
    {
        return this.deferredDrawable;
    }
}
