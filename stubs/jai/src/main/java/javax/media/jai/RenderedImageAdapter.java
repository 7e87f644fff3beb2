/*
 * Stand-in for javax.media.jai.RenderedImageAdapter of Java Advanced Imaging (not served by any
 * registry): a PlanarImage view of any RenderedImage, whose tiles are the wrapped image's tiles.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public class RenderedImageAdapter extends PlanarImage {

    protected RenderedImage theImage;

    public RenderedImageAdapter(RenderedImage image) {
        if (image == null)
            throw new IllegalArgumentException("image");
        theImage = image;
        setLayout(image);
    }

    public final RenderedImage getWrappedImage() {
        return theImage;
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        return theImage.getTile(tileX, tileY);
    }

    @Override
    public Object getProperty(String name) {
        Object value = super.getProperty(name);
        return value != Image.UndefinedProperty ? value : theImage.getProperty(name);
    }
}
