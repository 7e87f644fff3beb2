/*
 * Builds an image pyramid from a data provider while the object is constructed. For each layer
 * index the definition gives, it sets the loader's tile size, reads the image at that layer's
 * subsample, and adds the image to the pyramid only if it is strictly smaller in both width and
 * height than the last accepted layer. Callers then fetch images by layer index, or the best image
 * for a context, and dispose releases every pyramid image. The definition and pyramid are built
 * from the inherited info after the base constructor runs, and prepareFullPyramid must come after
 * both because it uses them.
 */
package com.garmedor.image.internal;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.jai.PlanarImage;

final class PyramidImageSource extends BaseImageSource {
    
private static final Logger LOG = LoggerFactory.getLogger(PyramidImageSource.class);
private static final boolean ADD_TILE_LISTENER = false;

private final PyramidDefinition definition;
private final Pyramid pyramid;

// CONSTRUCTION ------------------------------------------------------------

PyramidImageSource(final IDataProvider dataProvider) throws IOException {
    super(dataProvider);
    
    definition = PyramidDefinition.create(info);
    pyramid = new Pyramid(info);

    prepareFullPyramid();
}

@Override
public PlanarImage bestImage(final Context context) {
    return pyramid.bestImage(context);
}

PyramidDefinition definition()
    { return definition; }

@Override
public void dispose() {
    pyramid.disposeAll();
}

PlanarImage getImageAt(final int layer) {
    return pyramid.image(layer);
}

int layerCount() {
    return definition.layerCount();
}

private void prepareFullPyramid() throws IOException {
    // Starting at the largest int lets layer 0 always pass the size check.
    final Dimension szLast = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    final int layerCount = definition.layerCount();

    for(int layerIx = 0; layerIx < layerCount; layerIx++) {
        final int subsample = definition.subsample(layerIx);
        // Tile size is set before this layer's read so each layer uses its own tile size.
        loader.setTileWidth(definition.tileWidth(layerIx));
        loader.setTileHeight(definition.tileHeight(layerIx));
        final PlanarImage image = read(subsample);

        final int imgWidth = image.getWidth();
        final int imgHeight = image.getHeight();
        // Each layer must be strictly smaller than the previous one.
        if (imgWidth >= szLast.width || imgHeight >= szLast.height) {
            LOG.warn("Invalid current image on layer=" + layerIx + ": " + imgWidth + "x" + imgHeight + " " + szLast.width + "x" + szLast.height);
            // Stops at the first layer that is not smaller, so the pyramid keeps only the layers
            // accepted before it.
            break;
        }

        image.setProperty("CanCancel", (layerIx != 0));

        // Updated only after a layer is accepted; for example, after 1000x800 a 500x400 layer
        // passes, but 500x800 fails.
        szLast.setSize(imgWidth, imgHeight);
        
        pyramid.addImage(image);
    }
}
}
