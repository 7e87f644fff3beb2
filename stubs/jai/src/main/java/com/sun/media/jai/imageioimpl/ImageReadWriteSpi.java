/*
 * Stand-in for com.sun.media.jai.imageioimpl.ImageReadWriteSpi of the JAI Image I/O Tools (its JAI
 * operations are not served by any registry; jai-imageio-core serves only the Image I/O plug-ins).
 * Registers the "ImageRead" operation: an image read through javax.imageio, whose tiles are
 * decoded on demand as source regions of the given reader ("Input", "Reader", "ReadParam",
 * "ImageChoice" parameters, tile layout from JAI.KEY_IMAGE_LAYOUT).
 */
package com.sun.media.jai.imageioimpl;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.OperationRegistrySpi;
import javax.media.jai.ParameterBlockJAI;
import javax.media.jai.PlanarImage;

public class ImageReadWriteSpi implements OperationRegistrySpi {

    /**
     * Only the rendered "ImageRead" factory is registered here. The JAI Image I/O Tools class also
     * registers "ImageWrite" and factories for further modes.
     */
    private static final int DEFAULT_TILE_SIZE = 512;

    @Override
    public void updateRegistry(OperationRegistry registry) {
        registry.registerFactory("rendered", "ImageRead", "com.sun.media.jai", new ImageReadFactory());
    }

    private static final class ImageReadFactory implements RenderedImageFactory {

        @Override
        public RenderedImage create(ParameterBlock args, RenderingHints hints) {
            if (!(args instanceof ParameterBlockJAI))
                throw new IllegalArgumentException("ImageRead takes a ParameterBlockJAI");
            ParameterBlockJAI pb = (ParameterBlockJAI) args;
            // Only an ImageInputStream is accepted as input here. The ImageRead operation of the
            // JAI Image I/O Tools also accepts files, paths, URLs and plain input streams.
            if (!(pb.getObjectParameter("Input") instanceof ImageInputStream))
                throw new IllegalArgumentException("ImageRead input is no ImageInputStream: " + pb.getObjectParameter("Input"));
            ImageInputStream input = (ImageInputStream) pb.getObjectParameter("Input");
            ImageReader reader = (ImageReader) pb.getObjectParameter("Reader");
            if (reader == null) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                if (!readers.hasNext())
                    throw new IllegalArgumentException("No reader for " + input);
                reader = readers.next();
            }
            Object choice = pb.getObjectParameter("ImageChoice");
            int imageIndex = choice instanceof Integer ? (Integer) choice : 0;
            ImageLayout layout = hints != null ? (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT) : null;
            try {
                return new ImageReadImage(input, reader, imageIndex, (ImageReadParam) pb.getObjectParameter("ReadParam"), layout);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    /** The rendering: one reader on one stream, read under the reader's lock. */
    private static final class ImageReadImage extends PlanarImage {

        private final ImageInputStream input;
        private final ImageReader reader;
        private final int imageIndex;
        private final int subsampleX, subsampleY;

        ImageReadImage(ImageInputStream input, ImageReader reader, int imageIndex, ImageReadParam readParam,
                ImageLayout layout) throws IOException {
            this.input = input;
            this.reader = reader;
            this.imageIndex = imageIndex;
            reader.setInput(input, false, false);
            // Only the subsampling is taken from the read parameter. The JAI Image I/O Tools
            // operation applies the whole parameter, including a source region.
            subsampleX = readParam != null ? readParam.getSourceXSubsampling() : 1;
            subsampleY = readParam != null ? readParam.getSourceYSubsampling() : 1;
            int widthFull = reader.getWidth(imageIndex);
            int heightFull = reader.getHeight(imageIndex);
            width = (widthFull + subsampleX - 1) / subsampleX;
            height = (heightFull + subsampleY - 1) / subsampleY;
            tileWidth = layout != null ? layout.getTileWidth(null) : 0;
            tileHeight = layout != null ? layout.getTileHeight(null) : 0;
            if (tileWidth <= 0)
                tileWidth = Math.min(width, DEFAULT_TILE_SIZE);
            if (tileHeight <= 0)
                tileHeight = Math.min(height, DEFAULT_TILE_SIZE);
            tileGridXOffset = layout != null ? layout.getTileGridXOffset(null) : 0;
            tileGridYOffset = layout != null ? layout.getTileGridYOffset(null) : 0;
            Iterator<ImageTypeSpecifier> types = reader.getImageTypes(imageIndex);
            if (types == null || !types.hasNext())
                throw new IOException("No image type from " + reader);
            ImageTypeSpecifier type = types.next();
            // The tiles' own colour model: a reader may read its pixels under another than its first
            // type names (the TwelveMonkeys ICO reader moves the mask's transparent index in a palette).
            ImageReadParam first = reader.getDefaultReadParam();
            first.setSourceRegion(new Rectangle(0, 0, 1, 1));
            colorModel = reader.read(imageIndex, first).getColorModel();
            sampleModel = type.getSampleModel(tileWidth, tileHeight);
        }

        @Override
        public Raster getTile(int tileX, int tileY) {
            Rectangle rc = new Rectangle(tileGridXOffset + tileX * tileWidth, tileGridYOffset + tileY * tileHeight,
                    tileWidth, tileHeight).intersection(getBounds());
            if (rc.isEmpty())
                return null;
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceSubsampling(subsampleX, subsampleY, 0, 0);
            param.setSourceRegion(new Rectangle(rc.x * subsampleX, rc.y * subsampleY,
                    (rc.width - 1) * subsampleX + 1, (rc.height - 1) * subsampleY + 1));
            BufferedImage image;
            try {
                synchronized (reader) {
                    image = reader.read(imageIndex, param);
                }
            } catch (IOException ex) {
                throw new UncheckedIOException("Cannot read tile " + tileX + "x" + tileY, ex);
            }
            return image.getRaster().createTranslatedChild(rc.x, rc.y);
        }

        @Override
        public void dispose() {
            synchronized (reader) {
                reader.dispose();
                try {
                    input.close();
                } catch (IOException ex) {
                    // The stream is given up anyway.
                }
            }
        }
    }
}
