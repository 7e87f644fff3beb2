/*
 * Builds an image descriptor that draws an overlay onto a base image at one of four corners, sized
 * like the base image. drawCompositeImage paints the base and then the overlay, and getImage and
 * getImageDescriptor render the result.
 */
package com.norvabex.ui;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class OverlayImageIcon extends CompositeImageDescriptor 
{
	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_RIGHT = 3;

    private Image image;
    private ImageDescriptor overlay;
    private int position;
    private Point size;
    
    public OverlayImageIcon(Image image, ImageDescriptor overlay, int position) 
    {
        this.image = image;
        this.overlay = overlay;
        this.position = position;
        // The size is fixed here, so the overlay is placed against the base image's size at
        // construction.
        this.size = new Point(image.getBounds().width, image.getBounds().height);
    }

    /**
     * @see org.eclipse.jface.resource.CompositeImageDescriptor#drawCompositeImage(int, int)
     */
    protected void drawCompositeImage(int x, int y) 
    {
        drawImage(image.getImageData(), 0, 0);
        ImageData overlay = this.overlay.getImageData();
        // The offsets align the overlay's edges with the base image's. For example, a 7x8 overlay
        // on a 16x16 base at BOTTOM_RIGHT is drawn at (9, 8). Any other position value draws only
        // the base.
        switch (position) 
        {
            case BOTTOM_LEFT:
                drawImage(overlay, 0, size.y - overlay.height);
                break;
            case BOTTOM_RIGHT:
                drawImage(overlay, size.x - overlay.width, size.y - overlay.height);
                break;
            case TOP_LEFT:
                drawImage(overlay, 0, 0);
                break;
            case TOP_RIGHT:
                drawImage(overlay, size.x - overlay.width, 0);
                break;
        }
    }
    
    public Image getImage()
    {
        return createImage();
    }
    
    public ImageDescriptor getImageDescriptor()
    {
        Image image = getImage();
        if (image == null)
            return null;
        // The descriptor holds copied image data, so the temporary image can be disposed. Images
        // from getImage must be disposed by the caller.
        ImageDescriptor descriptor = ImageDescriptor.createFromImageData(image.getImageData());
        image.dispose();
        return descriptor;
    }
    
    protected Point getSize()
    {
        return size;
    }
}
