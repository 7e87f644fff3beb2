package com.garmedor.image.internal.common;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Class to adapt data from disparate sources into a BufferedImage.
 */
public final class ImageFactory {

    private static GraphicsConfiguration DEFAULT_CONFIGURATION;

    static {
        // Resolved once. In headless mode there is no screen configuration, and createOptimized
        // falls back to fixed types.
        GraphicsEnvironment gc = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if (!gc.isHeadlessInstance()) {
            DEFAULT_CONFIGURATION = gc.getDefaultScreenDevice().getDefaultConfiguration();
        } else {
            DEFAULT_CONFIGURATION = null;
        }
    }

    /**
     * Private constructor
     */
    private ImageFactory() {
    }

    /**
     * Write a GrayScale image using the data provided as density & a defined width.
     * <br><br>
     * Important: the height is deduced from the data size, which must be a multiple of the width.
     * 
     * @param width
     *            GrayScale image width
     * @param buffer
     *            Data parted as a continuous matrix of data
     * @throws NullPointerException
     *             err
     * @throws IllegalArgumentException
     *             err
     */
    public static BufferedImage createGrayscale(final int width, final byte[] buffer) throws NullPointerException, IllegalArgumentException {
        // The height is derived from the data. A width of 0 throws ArithmeticException, and a
        // buffer shorter than width gives height 0, which is rejected.
        final int height = buffer.length / width;
        if (height <= 0 || height * width != buffer.length) {
            throw new IllegalArgumentException("Invalid input data=" + buffer.length + " width=" + width);
        }

        // Color space used -> things get "wrong" if unset.
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        int[] nBits = { 8 };
        // 8-bit gray, alpha-free and opaque; the alpha-premultiplied flag has no effect without
        // alpha.
        ColorModel cm = new ComponentColorModel(cs, nBits, false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        SampleModel sm = cm.createCompatibleSampleModel(width, height);
        // Wraps the caller's array, so later changes to buffer show in the image.
        DataBufferByte dbb = new DataBufferByte(buffer, width * height);
        WritableRaster wr = Raster.createWritableRaster(sm, dbb, null);
        return new BufferedImage(cm, wr, false, null);
    }

    /**
     * Create a indexed color image.
     * 
     * @param size
     *            Image dimension
     * @param palette
     *            Palette (256 colors)
     * @param data
     *            Indexed data
     * @param transparentColorIndex
     *            The index of the color in the palette that will be transparent.
     * @return Indexed color image
     * @exception IllegalArgumentException
     *                When wrong input are provided (empty/invalid data).
     */
    public static final BufferedImage createIndexColor(Dimension size, int[] palette, byte[] data, int transparentColorIndex) throws IllegalArgumentException {
        if (data.length <= 0) {
            throw new IllegalArgumentException("Empty data");
        }

        if (palette.length != 256) {
            throw new IllegalArgumentException("Non 256 colors palette " + palette.length);
        }

        // One byte per pixel: e.g. 16x16 needs exactly 256 bytes. The int product can overflow for
        // very large sizes.
        if (size.width * size.height != data.length) {
            throw new IllegalArgumentException("Invalid size: " + size + " for length=" + data.length);
        }

        IndexColorModel cm;
        // A transparentColorIndex outside 0..255 results in no transparent pixel.
        cm = new IndexColorModel(8, 256, palette, //
                0, false, transparentColorIndex, DataBuffer.TYPE_BYTE);

        SampleModel sm = cm.createCompatibleSampleModel(size.width, size.height);
        // The image shares the caller's data array and starts at offset 0.
        DataBuffer dataBuffer = new DataBufferByte(data, size.width * size.height, 0);
        WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer, new Point(0, 0));
        return new BufferedImage(cm, raster, false, null);
    }

    /**
     * Creates an image that is best suited of the required parameters.
     * 
     * @param width
     *            Image width
     * @param height
     *            Image height
     * @param transparency
     *            {@link BufferedImage#getTransparency()}
     * @return Optimized image for application (graphic mode) or best guess image (headless mode).
     * @throws IllegalArgumentException
     *             If invalid transparency
     */
    public static BufferedImage createOptimized(int width, int height, int transparency) {
        BufferedImage image;

        if (DEFAULT_CONFIGURATION != null) {
            // Uses the screen's preferred pixel layout, which makes drawing faster; the layout
            // varies by display.
            image = DEFAULT_CONFIGURATION.createCompatibleImage(width, height, transparency);
        } else {
            // Headless: best guess
            int type;
            switch (transparency) {
            case Transparency.OPAQUE:
                type = BufferedImage.TYPE_INT_RGB;
                break;
            case Transparency.BITMASK:
            case Transparency.TRANSLUCENT:
                // BITMASK falls back to full ARGB, since TYPE_INT_ARGB covers both cases.
                type = BufferedImage.TYPE_INT_ARGB;
                break;

            default:
                throw new IllegalArgumentException("transparency type: " + transparency);
            }
            image = new BufferedImage(width, height, type);
        }

        return image;
    }

}
