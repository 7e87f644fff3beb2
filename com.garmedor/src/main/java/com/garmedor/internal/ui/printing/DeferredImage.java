package com.garmedor.internal.ui.printing;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Records an image and its position; the pixels are copied, so the caller may dispose its image
 * before the drawing is replayed on another device.
 */
public class DeferredImage implements IDeferredDrawable
{
    // Fields

    private final ImageData imageData;
    private final int x;
    private final int y;

    // Constructors

    public DeferredImage(final Image image, final int x, final int y)
    {
        this.imageData = image.getImageData();
        this.x = x;
        this.y = y;
    }

    // 'Methods'

    @Override
    public void draw(final GC gc, final Device device)
    {
        final Image image = new Image(device, imageData);
        try
        {
            gc.drawImage(image, x, y);
        }
        finally
        {
            image.dispose();
        }
    }
}
