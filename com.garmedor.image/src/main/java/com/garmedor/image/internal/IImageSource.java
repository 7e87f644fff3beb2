package com.garmedor.image.internal;

import javax.media.jai.PlanarImage;

/**
 * Decoded image of one side, possibly at several resolutions.
 */
interface IImageSource {

    /** The image which best matches the scale of the context. */
    PlanarImage bestImage(Context context);

    /** Releases all images. */
    void dispose();

    /** Descriptor of the full resolution image. */
    ImageInfo info();
}
