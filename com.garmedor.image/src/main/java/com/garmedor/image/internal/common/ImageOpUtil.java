package com.garmedor.image.internal.common;

import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.util.Arrays;

import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.PlanarImage;

/**
 * Image operations of the image compare: conversion to 8 bit RGB(A), scaling, disposal and the
 * pixel comparison. Conversion and comparison are tiled operations whose tiles are computed on
 * demand and cached.
 */
public final class ImageOpUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ImageOpUtil.class);

    private static final String OP_TO_RGB = "GarmeDorToRGB";
    private static final String OP_COMPARE = "GarmeDorCompare";

    private static final int[] OFFSETS_RGB = { 0, 1, 2 };
    private static final int[] OFFSETS_RGBA = { 0, 1, 2, 3 };
    private static final int[] OFFSETS_BGR = { 2, 1, 0 };
    private static final int[] OFFSETS_ABGR = { 3, 2, 1, 0 };

    private static final ComponentColorModel CM_RGB = new ComponentColorModel(
            ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    private static final ComponentColorModel CM_RGBA = new ComponentColorModel(
            ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);

    static {
        OperationRegistry registry = JAI.getDefaultInstance().getOperationRegistry();
        registry.registerFactory("rendered", OP_TO_RGB, "com.garmedor.image", (RenderedImageFactory) (pb, hints) ->
                new ToRgbImage((PlanarImage) pb.getSource(0)));
        registry.registerFactory("rendered", OP_COMPARE, "com.garmedor.image", (RenderedImageFactory) (pb, hints) ->
                new CompareImage(pb, hints));
    }

    private ImageOpUtil() {
    }

    /**
     * Whether tiles of this layout go to SWT as they are: 8 bit sRGB bytes, interleaved as RGB,
     * BGR, RGBA or ABGR.
     */
    private static boolean isRgbBytes(ColorModel colorModel, SampleModel sampleModel) {
        if (!(colorModel instanceof ComponentColorModel) || !colorModel.getColorSpace().isCS_sRGB()
                || !ImageUtil.is8BitsColorModel(colorModel) || colorModel.isAlphaPremultiplied())
            return false;
        if (!(sampleModel instanceof PixelInterleavedSampleModel) || sampleModel.getDataType() != DataBuffer.TYPE_BYTE)
            return false;
        PixelInterleavedSampleModel sm = (PixelInterleavedSampleModel) sampleModel;
        int[] offsets = sm.getBandOffsets();
        if (sm.getPixelStride() != offsets.length)
            return false;
        if (offsets.length == 3)
            return Arrays.equals(offsets, OFFSETS_RGB) || Arrays.equals(offsets, OFFSETS_BGR);
        return offsets.length == 4 && (Arrays.equals(offsets, OFFSETS_RGBA) || Arrays.equals(offsets, OFFSETS_ABGR));
    }

    /** An RGB or RGBA byte raster of its own at the given place. */
    private static WritableRaster createRgbRaster(Rectangle rc, boolean alpha) {
        int bands = alpha ? 4 : 3;
        return Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, rc.width, rc.height, rc.width * bands, bands,
                alpha ? OFFSETS_RGBA : OFFSETS_RGB, new Point(rc.x, rc.y));
    }

    /** The tile rectangle, clipped to the image. */
    private static Rectangle tileRect(PlanarImage image, int tileX, int tileY) {
        return new Rectangle(image.getTileGridXOffset() + tileX * image.getTileWidth(),
                image.getTileGridYOffset() + tileY * image.getTileHeight(), image.getTileWidth(),
                image.getTileHeight()).intersection(image.getBounds());
    }

    /**
     * Returns the image itself when its tiles are 8 bit RGB(A) bytes, else an operation converting
     * each tile to 8 bit sRGB, with alpha when the image has alpha.
     */
    public static PlanarImage convertToRGB(PlanarImage image) {
        if (isRgbBytes(image.getColorModel(), image.getSampleModel()))
            return image;
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        return JAI.create(OP_TO_RGB, pb, null);
    }

    /**
     * Returns the image shrunk by the given divisors, so a 500 pixel wide image with divisor 1.25
     * becomes 400 pixels wide. A given interpolation resamples bilinear, else nearest neighbour.
     */
    public static PlanarImage scale(PlanarImage image, double xDivisor, double yDivisor, Interpolation interpolation) {
        int type = interpolation != null ? AffineTransformOp.TYPE_BILINEAR : AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
        AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(1 / xDivisor, 1 / yDivisor), type);
        return PlanarImage.wrapRenderedImage(op.filter(image.getAsBufferedImage(), null));
    }

    /** Disposes the image and, in turn, its source images. */
    public static void disposePlanarImageChain(PlanarImage image) {
        if (image == null)
            return;
        java.util.Vector<RenderedImage> sources = image.getSources();
        image.dispose();
        if (sources != null) {
            for (RenderedImage source : sources) {
                if (source instanceof PlanarImage)
                    disposePlanarImageChain((PlanarImage) source);
            }
        }
    }

    /**
     * Compares the image of a role with the opposite images, pixel by pixel over the bounds of the
     * image. A pixel is of the kind when:
     * <ul>
     * <li>CHANGED: some color or alpha channel differs by more than the threshold from the
     * opposite image; in three-way, ONE and TWO against REF, REF against either. A pixel outside
     * an opposite image differs.</li>
     * <li>SAME: it is not CHANGED.</li>
     * <li>CONFLICT: ONE, REF and TWO all differ from each other (three-way only).</li>
     * </ul>
     * The result is RGBA: pixels of the kind keep their color and alpha, the others get the color
     * with opacity alphaOther (0 hides them).
     *
     * @param opposite2
     *            the second opposite image in three-way, else null; opposites are ordered as the
     *            differencer orders them: for TWO REF then ONE, for REF and ONE TWO first.
     */
    public static PlanarImage compare(Role role, PlanarImage image, PlanarImage opposite1, PlanarImage opposite2,
            ImageDeltaKind kind, double alphaOther, int threshold, RenderingHints hints) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);
        pb.addSource(opposite1);
        if (opposite2 != null)
            pb.addSource(opposite2);
        pb.add(role);
        pb.add(kind);
        pb.add(alphaOther);
        pb.add(threshold);
        return JAI.create(OP_COMPARE, pb, hints);
    }

    //
    // Renderings
    //

    /** Tiles of the source redrawn as 8 bit sRGB RGB(A). */
    private static final class ToRgbImage extends PlanarImage {

        private final PlanarImage source;

        ToRgbImage(PlanarImage source) {
            this.source = source;
            setLayout(source);
            boolean alpha = source.getColorModel().hasAlpha();
            colorModel = alpha ? CM_RGBA : CM_RGB;
            sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, tileWidth, tileHeight, alpha ? 4 : 3,
                    tileWidth * (alpha ? 4 : 3), alpha ? OFFSETS_RGBA : OFFSETS_RGB);
        }

        @Override
        public Raster getTile(int tileX, int tileY) {
            Raster tile = source.getTile(tileX, tileY);
            Rectangle rc = tileRect(this, tileX, tileY).intersection(tile.getBounds());
            ColorModel cmSource = source.getColorModel();
            WritableRaster copy = cmSource.createCompatibleWritableRaster(rc.width, rc.height);
            copy.setRect(-rc.x, -rc.y, tile);
            BufferedImage imageSource = new BufferedImage(cmSource, copy, cmSource.isAlphaPremultiplied(), null);
            WritableRaster out = createRgbRaster(new Rectangle(rc.width, rc.height), colorModel.hasAlpha());
            BufferedImage imageOut = new BufferedImage(colorModel, out, false, null);
            Graphics2D g = imageOut.createGraphics();
            try {
                g.setComposite(AlphaComposite.Src);
                g.drawImage(imageSource, 0, 0, null);
            } finally {
                g.dispose();
            }
            return out.createTranslatedChild(rc.x, rc.y);
        }

        @Override
        public java.util.Vector<RenderedImage> getSources() {
            java.util.Vector<RenderedImage> sources = new java.util.Vector<>();
            sources.add(source);
            return sources;
        }
    }

    /** RGBA pixels of a rectangle; pixels outside the image are -1 in all four entries. */
    private static int[] rgba(PlanarImage image, Rectangle rc) {
        int[] out = new int[rc.width * rc.height * 4];
        Arrays.fill(out, -1);
        Rectangle rcIn = rc.intersection(image.getBounds());
        if (rcIn.isEmpty())
            return out;
        Raster raster = image.getData(rcIn);
        ColorModel cm = image.getColorModel();
        int bands = raster.getNumBands();
        boolean components = cm instanceof ComponentColorModel && ImageUtil.is8BitsColorModel(cm)
                && cm.getColorSpace().isCS_sRGB() || cm instanceof ComponentColorModel && bands <= 2;
        int[] pixel = new int[bands];
        Object data = null;
        for (int y = rcIn.y; y < rcIn.y + rcIn.height; y++) {
            for (int x = rcIn.x; x < rcIn.x + rcIn.width; x++) {
                int ix = ((y - rc.y) * rc.width + (x - rc.x)) * 4;
                if (components) {
                    raster.getPixel(x, y, pixel);
                    boolean gray = bands <= 2;
                    out[ix] = pixel[0];
                    out[ix + 1] = gray ? pixel[0] : pixel[1];
                    out[ix + 2] = gray ? pixel[0] : pixel[2];
                    out[ix + 3] = bands == 2 ? pixel[1] : bands == 4 ? pixel[3] : 255;
                    if (gray && cm.getComponentSize(0) == 16) {
                        out[ix] = out[ix + 1] = out[ix + 2] = pixel[0] >> 8;
                        if (bands == 2)
                            out[ix + 3] = pixel[1] >> 8;
                    }
                } else {
                    data = raster.getDataElements(x, y, data);
                    int argb = cm.getRGB(data);
                    out[ix] = (argb >> 16) & 0xFF;
                    out[ix + 1] = (argb >> 8) & 0xFF;
                    out[ix + 2] = argb & 0xFF;
                    out[ix + 3] = (argb >>> 24) & 0xFF;
                }
            }
        }
        return out;
    }

    /** Whether the pixels at ix differ by more than the threshold in some channel; two missing pixels do not. */
    private static boolean differs(int[] a, int[] b, int ix, int threshold) {
        if (a == null || b == null)
            return false;
        if (a[ix] < 0 || b[ix] < 0)
            return a[ix] != b[ix];
        for (int c = 0; c < 4; c++) {
            if (Math.abs(a[ix + c] - b[ix + c]) > threshold)
                return true;
        }
        return false;
    }

    /** The comparison of the role's image with its opposites, see compare. */
    private static final class CompareImage extends PlanarImage {

        private final PlanarImage image, opposite1, opposite2;
        private final Role role;
        private final ImageDeltaKind kind;
        private final int alphaOther;
        private final int threshold;

        CompareImage(ParameterBlock pb, RenderingHints hints) {
            image = (PlanarImage) pb.getSource(0);
            opposite1 = (PlanarImage) pb.getSource(1);
            opposite2 = pb.getNumSources() > 2 ? (PlanarImage) pb.getSource(2) : null;
            role = (Role) pb.getObjectParameter(0);
            kind = (ImageDeltaKind) pb.getObjectParameter(1);
            alphaOther = (int) Math.round(255 * Math.max(0, Math.min(1, pb.getDoubleParameter(2))));
            threshold = pb.getIntParameter(3);
            setLayout(image);
            ImageLayout layout = hints != null ? (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT) : null;
            if (layout != null) {
                tileWidth = layout.getTileWidth(image);
                tileHeight = layout.getTileHeight(image);
                tileGridXOffset = layout.getTileGridXOffset(image);
                tileGridYOffset = layout.getTileGridYOffset(image);
            }
            colorModel = CM_RGBA;
            sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, tileWidth, tileHeight, 4,
                    tileWidth * 4, OFFSETS_RGBA);
        }

        /** Whether the pixel at ix is of the kind; own holds the role's pixels, op1 and op2 the opposites'. */
        private boolean matches(int[] own, int[] op1, int[] op2, int ix) {
            switch (kind) {
            case CONFLICT:
                return op2 != null && differs(own, op1, ix, threshold) && differs(own, op2, ix, threshold)
                        && differs(op1, op2, ix, threshold);
            case SAME:
                return !changed(own, op1, op2, ix);
            case CHANGED:
                return changed(own, op1, op2, ix);
            default:
                return true;
            }
        }

        private boolean changed(int[] own, int[] op1, int[] op2, int ix) {
            if (op2 != null && role == Role.ONE)
                return differs(own, op2, ix, threshold); // ONE: TWO, REF
            if (op2 != null && role == Role.TWO)
                return differs(own, op1, ix, threshold); // TWO: REF, ONE
            return differs(own, op1, ix, threshold) || differs(own, op2, ix, threshold);
        }

        @Override
        public Raster getTile(int tileX, int tileY) {
            Rectangle rc = tileRect(this, tileX, tileY);
            int[] own = rgba(image, rc);
            int[] op1 = rgba(opposite1, rc);
            int[] op2 = opposite2 != null ? rgba(opposite2, rc) : null;
            WritableRaster out = createRgbRaster(rc, true);
            int[] pixel = new int[4];
            for (int y = 0; y < rc.height; y++) {
                for (int x = 0; x < rc.width; x++) {
                    int ix = (y * rc.width + x) * 4;
                    System.arraycopy(own, ix, pixel, 0, 4);
                    if (!matches(own, op1, op2, ix))
                        pixel[3] = Math.min(pixel[3], alphaOther);
                    out.setPixel(rc.x + x, rc.y + y, pixel);
                }
            }
            if (LOG.isDebugEnabled())
                LOG.debug("Compared " + role + " " + kind + " tile " + tileX + "x" + tileY);
            return out;
        }

        @Override
        public java.util.Vector<RenderedImage> getSources() {
            java.util.Vector<RenderedImage> sources = new java.util.Vector<>();
            sources.add(image);
            sources.add(opposite1);
            if (opposite2 != null)
                sources.add(opposite2);
            return sources;
        }
    }
}
