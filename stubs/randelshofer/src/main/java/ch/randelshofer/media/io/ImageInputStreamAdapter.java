/*
 * Stand-in for ch.randelshofer.media.io.ImageInputStreamAdapter (Werner Randelshofer's media
 * library, served by no registry): an InputStream that reads from a javax.imageio ImageInputStream
 * and closes it on close.
 */
package ch.randelshofer.media.io;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

public class ImageInputStreamAdapter extends InputStream {

    private final ImageInputStream iis;

    public ImageInputStreamAdapter(ImageInputStream iis) {
        if (iis == null)
            throw new NullPointerException("iis");
        this.iis = iis;
    }

    @Override
    public int read() throws IOException {
        return iis.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return iis.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        iis.close();
    }
}
