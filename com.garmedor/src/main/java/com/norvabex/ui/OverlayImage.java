package com.norvabex.ui;

import java.util.EnumSet;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Overlay another image to the main image
 */
public class OverlayImage extends CompositeImageDescriptor
{
    public enum Position { BOTTOM, LEFT, RIGHT, TOP }

    private Image imgMain;
    private ImageDescriptor overlayInfo;
    private EnumSet<Position> pos;
    
    /**
     * Cached at construction, so the composite size stays the main image size even if the overlay
     * is bigger.
     */
    private Point szMainImg;

    /**
     * Construct the image 
     * @param mainImg         main image that the other image overlay to
     * @param overlayInfo     the other image
     * @param position        corner to overlay to: top right, bottom left or bottom right
     */
    public OverlayImage(Image mainImg, ImageDescriptor overlayInfo, EnumSet<Position> position)
    {
        this.imgMain = mainImg;
        this.overlayInfo = overlayInfo;
        this.pos = position;

        this.szMainImg = new Point(mainImg.getBounds().width, 
                                   mainImg.getBounds().height);
    }

    @Override
    protected void drawCompositeImage(int width, int height)
    {
        drawImage(imgMain.getImageData(), 0, 0); 
        ImageData imgOverlay = overlayInfo.getImageData();
        
        int x = 0;
        int y = 0;
        
        if(pos.contains(Position.TOP) && pos.contains(Position.RIGHT))
        {
            // Top right: x moves right by the width difference and y stays 0, e.g. a 16 wide main
            // image and a 7 wide overlay give x = 9.
            x = szMainImg.x - imgOverlay.width;
        }
        else if(pos.contains(Position.BOTTOM) && pos.contains(Position.LEFT))
        {
            // Bottom left: x stays 0 and y moves down by the height difference.
            y = szMainImg.y - imgOverlay.height;
        }
        else if(pos.contains(Position.BOTTOM) && pos.contains(Position.RIGHT))
        {
            x = szMainImg.x - imgOverlay.width;
            y = szMainImg.y - imgOverlay.height;
        }
        else
        {
            // Any other set of positions, including an empty set or TOP with LEFT, lands here;
            // with assertions off the overlay is drawn at the top left.
            assert(false);
        }
        
        // An overlay larger than the main image gives a negative offset.
        drawImage(imgOverlay, x, y);
    }

    public Image getImage()
    {
        // Each call creates a new Image, and the caller must dispose of it.
        return createImage();
    }

    public ImageDescriptor getImageDescriptor()
    {
        // The Image made here is copied into the descriptor as image data and then disposed.
        Image img = getImage();
        if(img != null)
        {
            ImageDescriptor desc = ImageDescriptor.createFromImageData(img.getImageData());
            img.dispose();
            return desc;
        }
        return null;
    }

    @Override
    protected Point getSize()
    {
        // The composite is always the size of the main image, so the overlay cannot enlarge it.
        return szMainImg;
    }
}
