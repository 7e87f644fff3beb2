/*
 * Reads the full resolution image once, at construction through the base class's read, and returns
 * it for every context whatever its scale; dispose releases it together with its chain of source
 * images.
 */
package com.garmedor.image.internal;

import com.garmedor.image.internal.common.ImageOpUtil;

import java.io.IOException;

import javax.media.jai.PlanarImage;

/**
 * Image source holding the full resolution image only, read tiled.
 */
final class SingleImageSource extends BaseImageSource {

    private final PlanarImage image;

    SingleImageSource(IDataProvider dataProvider) throws IOException {
        super(dataProvider);
        this.image = read();
    }

    @Override
    public PlanarImage bestImage(Context context) {
        return image;
    }

    @Override
    public void dispose() {
        ImageOpUtil.disposePlanarImageChain(image);
    }
}
