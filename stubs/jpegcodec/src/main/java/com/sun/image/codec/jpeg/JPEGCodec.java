/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JDK's former JPEG codec (removed from the
 * JDK, served by no registry). The decoder decodes through the javax.imageio JPEG readers, trying
 * each registered one in turn until one succeeds.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageDecoder createJPEGDecoder(InputStream source) {
        return () -> decode(source);
    }

    private static BufferedImage decode(InputStream source) throws IOException {
        try (ImageInputStream iis = ImageIO.createImageInputStream(source)) {
            if (iis == null)
                throw new IIOException("Cannot read JPEG stream");
            IOException failure = null;
            for (Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg"); it.hasNext();) {
                ImageReader reader = it.next();
                try {
                    iis.seek(0);
                    reader.setInput(iis, true, true);
                    return reader.read(0);
                } catch (IOException ex) {
                    failure = ex;
                } finally {
                    reader.dispose();
                }
            }
            throw failure != null ? failure : new IIOException("No JPEG reader");
        }
    }
}
