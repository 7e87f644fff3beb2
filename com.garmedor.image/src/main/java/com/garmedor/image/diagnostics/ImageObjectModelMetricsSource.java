/*
 * Adds image counts to an object model metrics builder. For an image delta document it records the
 * total pyramid layer count and the diff cache size; any other document leaves the builder
 * unchanged. The constructor is private, so only the shared instance is used.
 */
package com.garmedor.image.diagnostics;

import com.garmedor.diagnostics.IObjectModelMetricsSource;
import com.garmedor.diagnostics.ObjectModelMetrics;
import com.garmedor.image.internal.ImageDeltaDoc;
import com.garmedor.interfaces.IDeltaDoc;

/** Metrics contributor for image documents. */
public final class ImageObjectModelMetricsSource implements IObjectModelMetricsSource {
    public static final ImageObjectModelMetricsSource INSTANCE = new ImageObjectModelMetricsSource();

    private ImageObjectModelMetricsSource() {
    }

    @Override
    public void collect(IDeltaDoc doc, ObjectModelMetrics.Builder b) {
        if (!(doc instanceof ImageDeltaDoc imageDoc)) {
            return;
        }
        b.imagePyramidLayerCount(imageDoc.getTotalPyramidLayers());
        b.imageDiffCacheCount(imageDoc.getDiffCacheSize());
    }
}
