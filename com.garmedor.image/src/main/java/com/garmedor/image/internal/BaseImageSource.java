/*
 * Base for image sources that read through a data provider. The constructor obtains a data source
 * once, reads the image descriptor into info, and closes the source if it is Closeable, even when
 * the read fails. Each later read obtains a fresh data source and loads a tiled image at a
 * subsample factor, 1 by default. Subclasses choose the best image for a context and release their
 * resources in dispose.
 */
package com.garmedor.image.internal;

import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.io.Closeable;
import java.io.IOException;

import javax.media.jai.PlanarImage;

abstract class BaseImageSource implements IImageSource {

    private static final Logger LOG = LoggerFactory.getLogger(BaseImageSource.class);

    private final IDataProvider dataProvider;

    protected final ImageInfo info;

    protected final ImageLoader loader;

    protected BaseImageSource(IDataProvider dataProvider) throws IOException {
        assert dataProvider != null;
        this.dataProvider = dataProvider;
        this.loader = new ImageLoader();

        // Read image descriptor
        Object dataSource = obtainDataSource();
        try {
            // info is final and assigned only here, so a failing descriptor read makes the
            // constructor throw.
            this.info = this.loader.readImageDescriptor(dataSource);
        } finally {
            if (dataSource instanceof Closeable) {
                StreamUtil.closeSilently((Closeable)dataSource);
            }
        }
    }

    @Override
    public abstract PlanarImage bestImage(Context context);

    @Override
    public abstract void dispose();

    @Override
    public final ImageInfo info() {
        return this.info;
    }

    protected final Object obtainDataSource() throws IOException {
        return this.dataProvider.obtainDataSource();
    }

    protected final PlanarImage read() throws IOException {
        return read(1);
    }

    protected PlanarImage read(int subsample) throws IOException {
        // The data source obtained here is handed to the loader, and this method does not close
        // it.
        PlanarImage image = this.loader.readTiled(obtainDataSource(), subsample);
        if (LOG.isInfoEnabled()) {
            LOG.info(
                new ToString()
                    .append("Load image on subsample " + subsample, image)
                    .toString());
        }
        return image;
    }
}
