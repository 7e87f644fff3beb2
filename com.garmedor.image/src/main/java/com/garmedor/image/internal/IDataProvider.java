package com.garmedor.image.internal;

import java.io.IOException;

/**
 * Source of the encoded image data of one side.
 */
public interface IDataProvider {

    /** Whether there is data to read. */
    boolean hasData();

    /**
     * A new data source on each call: a {@link java.io.File}, an {@link java.io.InputStream} or an
     * {@link javax.imageio.stream.ImageInputStream}, which the caller closes.
     */
    Object obtainDataSource() throws IOException;
}
