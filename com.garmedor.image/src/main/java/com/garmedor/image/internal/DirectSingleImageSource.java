package com.garmedor.image.internal;

import ch.randelshofer.media.io.ImageInputStreamAdapter;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;
import javax.media.jai.PlanarImage;

/**
 * A direct (non-pyramid) image source backed by a single full raster decoded
 * as JPEG from a {@link IDataProvider}.
 */
final class DirectSingleImageSource implements IImageSource {

    private final PlanarImage image;
    private final ImageInfo info;

    /**
     * Decodes the stream with {@link JPEGCodec} and wraps the result as a
     * {@link PlanarImage}. The stream is always closed.
     */
    private static final PlanarImage readImage(InputStream is)
            throws IOException {

        // The decoder and wrapper stay inside the try so that a decode failure still closes the
        // stream; the caller hands over ownership of it here.
        try {
            JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(is);
            BufferedImage image = decoder.decodeAsBufferedImage();
            return PlanarImage.wrapRenderedImage(image);
        } finally {
            is.close();
        }
    }

    /**
     * Resolves the stream from {@code dataProvider}, decodes it and caches
     * {@link #image} and {@link #info()}.
     */
    public DirectSingleImageSource(IDataProvider dataProvider)
            throws IOException {

        Object dataSource = dataProvider.obtainDataSource();
        InputStream is;

        // A File is opened here and therefore owned by this class, while a passed InputStream is
        // consumed and closed by readImage as well.
        if (dataSource instanceof File file) {
            is = new FileInputStream(file);
        } else if (dataSource instanceof InputStream) {
            is = (InputStream) dataSource;
        } else if (dataSource instanceof ImageInputStream) {
            is = new ImageInputStreamAdapter((ImageInputStream) dataSource);
        } else {
            // Any other data source type is rejected before a stream is opened, so nothing leaks
            // on this path.
            throw new IllegalArgumentException(
                    "Unsupported data source " + dataSource);
        }

        this.image = readImage(is);

        // The image count is 1 because this source holds exactly one raster; ImageInfo rejects a
        // zero width or height from a broken decode.
        this.info = new ImageInfo(ImageStoreFormat.JPEG, 1, image.getWidth(),
                image.getHeight(), image.getColorModel(),
                image.getSampleModel());
    }

    /** Returns the single decoded raster ({@code context} is ignored). */
    @Override
    public PlanarImage bestImage(Context context) {

        return image;
    }

    /** Releases the underlying {@link PlanarImage}. */
    @Override
    public void dispose() {

        image.dispose();
    }

    /** Image metadata read at construction time. */
    @Override
    public ImageInfo info() {

        return info;
    }
}
