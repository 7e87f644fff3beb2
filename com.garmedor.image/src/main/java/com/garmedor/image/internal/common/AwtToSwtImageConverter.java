/*
 * Converts AWT images into SWT ImageData, going from a BufferedImage to a JAI PlanarImage, to one
 * tile raster, and then to rasterToImageData. That method tries four paths in turn:
 * single-component gray expanded to 24 bits, an 8-bit sRGB component raster reordered in place, an
 * indexed sRGB model mapped to an SWT palette, and a fallback. The fallback color-converts the
 * pixels into a new image whose byte order comes from the OS_Switch picked at class load. Shared
 * static state is the ColorConvertOp cache and the lazily built color models in CwtAwtImageTools.
 */
package com.garmedor.image.internal.common;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.media.jai.PlanarImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * This class calculates the values needed to create an SWT ImageData from a java.awt.image.BufferedImage. Optionally follows the transformations if a AWT
 * image is not optimal for SWT format.
 */
public class AwtToSwtImageConverter {
    private static final Logger LOG = LoggerFactory.getLogger(AwtToSwtImageConverter.class.getName());

    /**
     * Constant switch for timing; when false the timing fields and start times hold null or zero.
     */
    private static final boolean MEASURE = false;

    private static final AtomicLong TOTAL_TIME = MEASURE ? new AtomicLong(0) : null;

    /**
     * Band offset orders recognized for 4 bytes components: ABGR and RGBA.
     */
    private static final int[] ABGR = new int[] { 3, 2, 1, 0 };

    /**
     * Band i sits at byte i, so memory order is R, G, B, A; ABGR puts red at byte 3 and alpha at
     * byte 0, giving memory order A, B, G, R.
     */
    private static final int[] RGBA = new int[] { 0, 1, 2, 3 };

    /**
     * Two-level cache keyed first by source and then by destination color space, filled lazily by
     * convert.
     */
    private static Map<ColorSpace, Map<ColorSpace, ColorConvertOp>> ConvertOps = new HashMap<ColorSpace, Map<ColorSpace, ColorConvertOp>>();

    /**
     * Must be initialized before the static block below, which reads it.
     */
    private static final String OS_NAME = System.getProperty("os.name");

    static {
        // The block assigns OsSwitch before its declaration below; that declaration has no
        // initializer, so the value set here is kept, and giving it one would overwrite this
        // choice.
        if (OS_NAME.contains("Windows"))
            OsSwitch = new OS_Windows();
        else
            OsSwitch = new OS_Other();
    }

    private static OS_Switch OsSwitch;

    /**
     * Returns a ImageData suitable for SWT from a BufferedImage
     */
    public static ImageData bufferedToImageData(BufferedImage bi, int xTile, int yTile) {
        // Only the tile at (xTile, yTile) of the wrapped image is converted, not the whole image.
        return planarToImageData(PlanarImage.wrapRenderedImage(bi), xTile, yTile);
    }

    /**
     * Computes palette, scanline pad and transparent pixel for byte indexed sRGB images; throws IllegalStateException for any other model.
     */
    protected static void computeValuesFromAwtImage(SampleModel sampleModel, ColorModel colorModel, int depth, IValueHolder<?> palette, IValueHolder<?> scanlinePad,
            IValueHolder<?> transparentPixel) {
        // Every failure here throws IllegalStateException, which rasterToImageData catches to
        // switch to its color-conversion fallback.
        if (sampleModel.getDataType() != DataBuffer.TYPE_BYTE)
            throw new IllegalStateException();

        ColorSpace colorSpace = colorModel.getColorSpace();
        if (!colorSpace.isCS_sRGB())
            throw new IllegalStateException(new ToString().append("Unsupported color space", colorSpace).toString());

        if (colorModel instanceof IndexColorModel) {
            computeValuesPaletteIndexed((IndexColorModel) colorModel, depth, palette, scanlinePad, transparentPixel);
        } else {
            throw new IllegalStateException();
        }
    }

    protected static void computeValuesPaletteIndexed(IndexColorModel colorModel, int depth, IValueHolder palette, IValueHolder scanlinePad,
            IValueHolder transparentPixel) {
        // getRGBs fills the table with one packed ARGB int per map entry.
        int[] tableRGB = new int[colorModel.getMapSize()];
        colorModel.getRGBs(tableRGB);

        RGB[] rgbs;
        // The SWT palette has 2^depth entries, for example 256 for depth 8, so the map size must
        // not exceed that.
        rgbs = new RGB[(int) Math.pow(2, depth)];

        for (int i = 0; i < tableRGB.length; i++) {
            // Alpha is dropped from each entry; transparency survives only through the transparent
            // pixel index set below.
            RGB value = new RGB((tableRGB[i] >> 16) & 0xFF, (tableRGB[i] >> 8) & 0xFF, (tableRGB[i]) & 0xFF);
            rgbs[i] = value;
        }

        // Entries beyond the color map, for example entries 16 to 255 of a 16-color map at depth
        // 8, are filled with black.
        for (int i = tableRGB.length; i < rgbs.length; i++)
            rgbs[i] = new RGB(0, 0, 0);

        palette.set(new PaletteData(rgbs));
        scanlinePad.set(1);
        // IndexColorModel reports -1 when it has no transparent index, which SWT reads as no
        // transparent pixel.
        transparentPixel.set(colorModel.getTransparentPixel());
    }

    /**
     * Convert the image to sRGB and transfer the data.
     */
    protected static void convert(BufferedImage srcImage, BufferedImage destImage) {
        ColorSpace srcColorSpace = srcImage.getColorModel().getColorSpace();
        ColorSpace destColorSpace = destImage.getColorModel().getColorSpace();
        ColorConvertOp matchingConvertOp = null;

        // The inner map is created and stored on a first miss, so later calls with the same source
        // space reuse it.
        Map<ColorSpace, ColorConvertOp> srcMatchingConvertOps = getConvertOps().get(srcColorSpace);

        if (srcMatchingConvertOps == null) {
            srcMatchingConvertOps = new HashMap<ColorSpace, ColorConvertOp>();
            getConvertOps().put(srcColorSpace, srcMatchingConvertOps);
        } else {
            matchingConvertOp = srcMatchingConvertOps.get(destColorSpace);
        }

        if (matchingConvertOp == null) {
            // With no color spaces given, the op converts from the source image's space to the
            // destination image's space when filter runs, so one instance serves any pair.
            matchingConvertOp = new ColorConvertOp(null);
            srcMatchingConvertOps.put(destColorSpace, matchingConvertOp);
        }

        // Writes the converted pixels straight into destImage's raster.
        matchingConvertOp.filter(srcImage, destImage);
    }

    private static final ImageData convertRGBComponent3Bytes(Raster raster, int[] bandOffsets) {
        assert bandOffsets.length == 3;

        // Each mask is 0xFF0000 shifted right by 8 bits per byte offset: offsets {0,1,2} give red
        // 0xFF0000, green 0xFF00, blue 0xFF, and offsets {2,1,0} give red 0xFF and blue 0xFF0000.
        PaletteData palette = new PaletteData(//
                0xFF0000 >> (bandOffsets[0] << 3),//
                0xFF0000 >> (bandOffsets[1] << 3),//
                0xFF0000 >> (bandOffsets[2] << 3));

        // The raster bytes are handed to SWT unchanged; only the palette masks adapt to the band
        // order.
        byte[] data = getDataBytes(raster);

        ImageData imageData = new ImageData(raster.getWidth(), //
                raster.getHeight(), //
                24, //
                palette, 3, //
                data);

        return imageData;
    }

    private static final ImageData convertRGBComponent4Bytes(Raster raster, int[] bandOffsets) {
        assert bandOffsets.length == 4;

        boolean isRGBA;
        // Only the two orders defined above are handled; any other returns null, and the caller
        // then tries the indexed and fallback paths.
        if (Arrays.equals(bandOffsets, RGBA)) {
            isRGBA = true;
        } else if (Arrays.equals(bandOffsets, ABGR)) {
            isRGBA = false;
        } else {
            // Unknown order! Won't support it.
            return null;
        }

        byte[] data = getDataBytes(raster);
        final int length = data.length;
        // Each pixel takes 4 bytes, for example 8 bytes give 2 pixels, 6 RGB bytes and 2 alpha
        // bytes.
        final int countPixel = length / 4;

        byte[] alphaData = new byte[countPixel];
        byte[] rgbData = new byte[countPixel * 3];
        PaletteData palette;
        int posIn = 0;
        int posAlpha = 0;
        int posRgb = 0;
        if (isRGBA) {
            while (posIn < length) {
                // RGB + Alpha
                rgbData[posRgb++] = data[posIn++];
                rgbData[posRgb++] = data[posIn++];
                rgbData[posRgb++] = data[posIn++];
                alphaData[posAlpha++] = data[posIn++];
            }
            // Red was copied first, so it lands in the most significant byte of each 24-bit pixel.
            palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
        } else {
            while (posIn < length) {
                // Alpha + RGB
                alphaData[posAlpha++] = data[posIn++];
                rgbData[posRgb++] = data[posIn++];
                rgbData[posRgb++] = data[posIn++];
                rgbData[posRgb++] = data[posIn++];
            }
            // In ABGR memory the three copied bytes are B, G, R, so red ends in the low byte and
            // its mask is 0xFF.
            palette = new PaletteData(0xFF, 0xFF00, 0xFF0000);
        }

        ImageData imageData = new ImageData(raster.getWidth(), //
                raster.getHeight(), //
                24, //
                palette, 3, //
                rgbData);
        // Alpha is kept as a separate array, one byte per pixel.
        imageData.alphaData = alphaData;

        return imageData;
    }

    /**
     * Create a BufferedImage using a ComponentColorModel and sRGB color space. The band offsets follow the OS specific RGB order, with the alpha band (if
     * transparent) at the last index.
     * 
     * @see SwtCompatibleRaster
     */
    protected static BufferedImage createSwtCompatibleAwtImage(int width, int height, boolean transparent) {
        ComponentColorModel colorModel;
        if (transparent) {
            colorModel = CwtAwtImageTools.getRgbTransparentColorModel();
        } else {
            colorModel = CwtAwtImageTools.getRgbColorModel();
        }

        // Either 3 or 4 bands, depending on whether the alpha model was chosen.
        final int bands = colorModel.getNumComponents();

        int[] bandOffsets = new int[bands];
        // Fills only the first three offsets; the alpha offset is set just below.
        OsSwitch.initializeRgbBandOffsets(bandOffsets);
        if (bandOffsets.length > 3) {
            // Set default alpha at last index.
            bandOffsets[3] = 3;
        }
        // Pixels are interleaved with a pixel stride of bands and a row stride of bands * width,
        // so rows have no padding.
        SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, bands, bands * width, bandOffsets);
        // For example a transparent 10x2 image needs 10 * 2 * 4 = 80 bytes.
        DataBuffer dataBuffer = new DataBufferByte(width * height * bands);
        WritableRaster raster = new SwtCompatibleRaster(sampleModel, dataBuffer, new Point(0, 0));
        return new BufferedImage(colorModel, raster, false, null);
    }

    protected static Map<ColorSpace, Map<ColorSpace, ColorConvertOp>> getConvertOps() {
        return ConvertOps;
    }

    private static final byte[] getDataBytes(Raster raster) {
        byte[] data = null;
        assert raster.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE;

        DataBuffer dataBuffer = raster.getDataBuffer();

        final long startTime = MEASURE ? System.currentTimeMillis() : 0;

        // getData hands back the backing array without a copy, but only bank 0, so it is used only
        // when the raster covers that whole array from its start.
        if (dataBuffer instanceof DataBufferByte) {
            // Requires zero buffer offset and a raster that matches its sample model in origin and
            // size, so the whole array is exactly this raster's pixels.
            if (dataBuffer.getOffset() == 0 //
                    && raster.getMinX() == raster.getSampleModelTranslateX() //
                    && raster.getMinY() == raster.getSampleModelTranslateY() //
                    && raster.getSampleModel().getWidth() == raster.getWidth() //
                    && raster.getSampleModel().getHeight() == raster.getHeight()) {
                // Quick access to data bytes
                // (24 bits images still require rebuild of byte[]).
                data = ((DataBufferByte) dataBuffer).getData();
            }
        } else if (raster instanceof SwtCompatibleRaster) {
            // Reached only when the data buffer is not a DataBufferByte.
            data = ((SwtCompatibleRaster) raster).getDataStorage();
        }

        if (data == null) {
            // Not like we can access the data buffered bytes. Require a full copy!
            if (LOG.isInfoEnabled()) {
                LOG.warn("Ineffective data get " + raster);
            }

            // For a byte raster this returns a new byte[] holding the requested region, row after
            // row.
            data = (byte[]) raster.getDataElements(raster.getMinX(), raster.getMinY(), raster.getWidth(), raster.getHeight(), null);
        }

        return data;
    }

    private static final boolean isByteComponentColorModel(ColorModel colorModel) {
        if (colorModel instanceof ComponentColorModel) {
            if (ImageUtil.is8BitsColorModel(colorModel)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean isByteComponentSampleModel(SampleModel sampleModel) {
        if (sampleModel.getDataType() == DataBuffer.TYPE_BYTE //
                && sampleModel instanceof ComponentSampleModel) {
            return true;
        }
        return false;
    }

    public static ImageData planarToImageData(PlanarImage planarImage, int xTile, int yTile) {
        return rasterToImageData(planarImage.getTile(xTile, yTile), planarImage.getColorModel());
    }

    /**
     * Returns a ImageData suitable for SWT from a Raster and its ColorModel
     */
    public static ImageData rasterToImageData(Raster raster, ColorModel colorModel) {
        // Total bits per pixel over all components; it may be reduced below for translucent
        // models.
        int depth = colorModel.getPixelSize();

        // Single component (gray) images are expanded pixel by pixel to 24 bits.
        if (colorModel instanceof ComponentColorModel //
                && colorModel.getNumComponents() == 1) {
            final PaletteData palette = new PaletteData(0xFF, 0xFF00, 0xFF0000);
            final int[] pixelArray = new int[1];
            // 16-bit gray is scaled to 8 bits by dividing by 256, for example 65535 gives 255 and
            // 300 gives 1.
            if (colorModel.getPixelSize() == 16) {
                ImageData data = new ImageData(raster.getWidth(), raster.getHeight(), 24, palette);
                for (int y = 0; y < data.height; y++) {
                    for (int x = 0; x < data.width; x++) {
                        // Raster coordinates are offset by the minimum x and y because a tile
                        // raster need not start at the origin.
                        raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixelArray);
                        data.setPixel(x, y, palette.getPixel(new RGB(pixelArray[0] / 256, pixelArray[0] / 256, pixelArray[0] / 256)));
                    }
                }
                return data;
            } else {
                // Any other single-component pixel size uses the sample value as is, which assumes
                // it already fits in 0..255.
                ImageData data = new ImageData(raster.getWidth(), raster.getHeight(), 24, palette);
                for (int y = 0; y < data.height; y++) {
                    for (int x = 0; x < data.width; x++) {
                        raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, pixelArray);
                        data.setPixel(x, y, palette.getPixel(new RGB(pixelArray[0], pixelArray[0], pixelArray[0])));
                    }
                }
                return data;
            }
        }

        SampleModel sampleModel = raster.getSampleModel();

        // 24/32 bits images require only a swap of bytes without any modification (very fast)
        // Also avoids image conversion to BufferedImage (slow!)
        if (colorModel.getColorSpace().isCS_sRGB() //
                && isByteComponentColorModel(colorModel) //
                && isByteComponentSampleModel(sampleModel)) {
            // The cast holds because isByteComponentSampleModel checked for ComponentSampleModel.
            ComponentSampleModel csm = (ComponentSampleModel) raster.getSampleModel();
            int[] bandOffsets = csm.getBandOffsets();

            ImageData imageData = null;
            if (bandOffsets.length == 4) {
                imageData = convertRGBComponent4Bytes(raster, bandOffsets);
            } else if (bandOffsets.length == 3) {
                imageData = convertRGBComponent3Bytes(raster, bandOffsets);
            }

            // A null result means an unsupported band count or order, so conversion continues with
            // the paths below.
            if (imageData != null) {
                return imageData;
            }
        }

        if (colorModel.getTransparency() == Transparency.TRANSLUCENT //
                && !(colorModel instanceof IndexColorModel)) {
            // For translucent non-indexed models, alpha bits are dropped from depth, e.g. 32 bits over 4
            // components times 3 color components gives 24.
            depth = (depth / colorModel.getNumComponents()) * colorModel.getNumColorComponents();
        }

        // Defaults are no palette, scanline pad 0 and transparent pixel -1; the indexed path or
        // the fallback overwrites them.
        IValueHolder palette = new ObjectValueHolder(null);
        IValueHolder scanlinePad = new ObjectValueHolder(0);
        IValueHolder transparentPixel = new ObjectValueHolder(-1);

        try {
            // Case of an IndexColorModel
            computeValuesFromAwtImage(sampleModel, colorModel, depth, palette, scanlinePad, transparentPixel);
        } catch (IllegalStateException ex) {
            if (LOG.isInfoEnabled()) {
                LOG.warn("computeValuesFromAwtImage failed", ex);
            }
            // Too bad! Let's try to unpack this
            final WritableRaster wr = colorModel.createCompatibleWritableRaster(raster.getWidth(), raster.getHeight());
            // Negating the source minimum shifts its pixels so that the tile's corner lands at (0,
            // 0) of the new raster.
            wr.setRect(-raster.getMinX(), -raster.getMinY(), raster);
            BufferedImage planarToBI = new BufferedImage(colorModel, wr, colorModel.isAlphaPremultiplied(), null);

            // The target has 4 bands when the source has alpha, otherwise 3.
            BufferedImage newBI = createSwtCompatibleAwtImage(raster.getWidth(), raster.getHeight(), colorModel.hasAlpha());
            convert(planarToBI, newBI);

            // After conversion every pixel uses 3 color bytes in the OS order, so depth, palette
            // and pad are set to match that layout.
            depth = 24;
            palette.set(OsSwitch.createRgbPaletteData());
            scanlinePad.set(3);
            // Replacing the raster makes the byte read below take the converted pixels rather than
            // the original ones.
            raster = newBI.getRaster();
        }

        byte[] bytes = getDataBytes(raster);

        byte[] alphaBytes;
        byte[] rgbBytes;
        // Only the fallback sets a direct palette, so this split applies only to its 4-band
        // output, whose alpha is at byte 3.
        if (((PaletteData) palette.get()).isDirect //
                && colorModel.hasAlpha()) {
            // For example 12 bytes hold 3 pixels, giving 3 alpha bytes and 9 RGB bytes.
            alphaBytes = new byte[bytes.length / 4];
            rgbBytes = new byte[(bytes.length / 4) * 3];

            for (int index = 0; index < alphaBytes.length; index++) {
                rgbBytes[index * 3] = bytes[(index * 4)];
                rgbBytes[index * 3 + 1] = bytes[(index * 4) + 1];
                rgbBytes[index * 3 + 2] = bytes[(index * 4) + 2];
                alphaBytes[index] = bytes[(index * 4) + 3];
            }

        } else {
            alphaBytes = null;
            rgbBytes = bytes;
        }

        ImageData imageData = new ImageData(raster.getWidth(), //
                raster.getHeight(), //
                depth, //
                (PaletteData) palette.get(), //
                (Integer) scanlinePad.get(), //
                rgbBytes);

        // Stays -1 except when the indexed path found a transparent index.
        imageData.transparentPixel = (Integer) transparentPixel.get();
        if (alphaBytes != null) {
            imageData.alphaData = alphaBytes;
        }

        return imageData;
    }

    /**
     * This class provides an implementation of an AWT ColorModel and SampleModel for use in creating an AWT BufferedImage that can be used on SWT Image.
     */
    static class CwtAwtImageTools {
        /**
         * Models are built on the first request and the same instance is returned after that.
         */
        public static ComponentColorModel ccmRgb;

        public static ComponentColorModel ccmRgbAlpha;

        private static ComponentColorModel ccmGray;

        private static ComponentColorModel ccmGrayAlpha;

        public static ComponentColorModel getGrayColorModel() {
            if (ccmGray == null) {
                ccmGray = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
            return ccmGray;
        }

        public static ComponentColorModel getGrayTransparentColorModel() {
            if (ccmGrayAlpha == null) {
                ccmGrayAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
            }
            return ccmGrayAlpha;
        }

        public static ComponentColorModel getRgbColorModel() {
            if (ccmRgb == null) {
                ccmRgb = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
            return ccmRgb;
        }

        public static ComponentColorModel getRgbTransparentColorModel() {
            if (ccmRgbAlpha == null) {
                ccmRgbAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
            }
            return ccmRgbAlpha;
        }

    }

    static class ObjectValueHolder implements IValueHolder<Object> {
        private Object value;

        public ObjectValueHolder(Object value) {
            this.value = value;
        }

        @Override
        public Object get() {
            return value;
        }

        @Override
        public Object set(Object newValue) {
            // Returns the previous value, as Map.put does.
            Object oldValue = value;
            this.value = newValue;
            return oldValue;
        }
    }

    /**
     * Mutable holder used as an out parameter, so one call can hand back palette, scanline pad and
     * transparent pixel.
     */
    static interface IValueHolder<T> {
        T get();

        T set(T newValue);
    }

    /** OS specific data required for bytes packing. */
    static interface OS_Switch {
        /**
         * Masks that match the band order set by initializeRgbBandOffsets, so converted bytes are
         * read back with the right channels.
         */
        PaletteData createRgbPaletteData();

        /**
         * Sets only indexes 0 to 2; the caller sets the alpha offset.
         */
        void initializeRgbBandOffsets(int[] bandOffsets);
    }

    static class OS_Other implements OS_Switch {
        @Override
        public PaletteData createRgbPaletteData() {
            return new PaletteData(0xFF0000, 0xFF00, 0xFF);
        }

        @Override
        public void initializeRgbBandOffsets(int[] bandOffsets) {
            // Red at byte 0 is the most significant byte of the pixel, matching the red mask
            // 0xFF0000.
            for (int index = 0; index < 3; index++) {
                bandOffsets[index] = index;
            }
        }
    }

    static class OS_Windows implements OS_Switch {
        @Override
        public PaletteData createRgbPaletteData() {
            return new PaletteData(0xFF, 0xFF00, 0xFF0000);
        }

        @Override
        public void initializeRgbBandOffsets(int[] bandOffsets) {
            for (int index = 0; index < 3; index++) {
                // Gives offsets {2, 1, 0}, so memory order is B, G, R and red lands in the low
                // byte, matching the red mask 0xFF.
                bandOffsets[index] = 2 - index;
            }
        }
    }
}
