/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder, the JDK's former JPEG codec (removed from
 * the JDK, served by no registry): decodes one JPEG stream, see JPEGCodec.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {

    BufferedImage decodeAsBufferedImage() throws IOException;
}
