/*
 * Stand-in for javax.media.jai.ImageLayout of Java Advanced Imaging (not served by any registry):
 * the tile layout that an operation's rendering hint asks for. An unset value falls back to the
 * given image's value.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

public class ImageLayout implements Cloneable {

    /**
     * In this class only the tile grid offset and tile size have their own setters. JAI's
     * ImageLayout also holds the image bounds and can set and unset every value one by one.
     */
    private Integer tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
    private SampleModel sampleModel;
    private ColorModel colorModel;

    public ImageLayout() {
    }

    public ImageLayout(int tileGridXOffset, int tileGridYOffset, int tileWidth, int tileHeight,
            SampleModel sampleModel, ColorModel colorModel) {
        setTileGridXOffset(tileGridXOffset);
        setTileGridYOffset(tileGridYOffset);
        setTileWidth(tileWidth);
        setTileHeight(tileHeight);
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
    }

    public ImageLayout setTileGridXOffset(int offset) { tileGridXOffset = offset; return this; }
    public ImageLayout setTileGridYOffset(int offset) { tileGridYOffset = offset; return this; }

    public ImageLayout setTileWidth(int width) {
        if (width <= 0)
            throw new IllegalArgumentException("tileWidth " + width);
        tileWidth = width;
        return this;
    }

    public ImageLayout setTileHeight(int height) {
        if (height <= 0)
            throw new IllegalArgumentException("tileHeight " + height);
        tileHeight = height;
        return this;
    }

    public int getTileGridXOffset(RenderedImage fallback) {
        return tileGridXOffset != null ? tileGridXOffset : fallback != null ? fallback.getTileGridXOffset() : 0;
    }

    public int getTileGridYOffset(RenderedImage fallback) {
        return tileGridYOffset != null ? tileGridYOffset : fallback != null ? fallback.getTileGridYOffset() : 0;
    }

    public int getTileWidth(RenderedImage fallback) {
        return tileWidth != null ? tileWidth : fallback != null ? fallback.getTileWidth() : 0;
    }

    public int getTileHeight(RenderedImage fallback) {
        return tileHeight != null ? tileHeight : fallback != null ? fallback.getTileHeight() : 0;
    }

    public SampleModel getSampleModel(RenderedImage fallback) {
        return sampleModel != null ? sampleModel : fallback != null ? fallback.getSampleModel() : null;
    }

    public ColorModel getColorModel(RenderedImage fallback) {
        return colorModel != null ? colorModel : fallback != null ? fallback.getColorModel() : null;
    }

    @Override
    public String toString() {
        return "ImageLayout[tile " + tileWidth + "x" + tileHeight + ", grid " + tileGridXOffset + "," + tileGridYOffset + "]";
    }
}
