package com.garmedor.image.internal;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/**
 * Metadata describing one decodable image: pixel dimensions, image count, color
 * model, sample model and {@link ImageStoreFormat}.
 */
public final class ImageInfo {

    /** Color model, non-{@code null}. */
    public final ColorModel colorModel;

    /** Number of images inside the image source; positive or -1. */
    public final int countImage;

    /** Source/encoding container. */
    public final ImageStoreFormat format;

    /** positive */
    public final int height;

    /** Sample model, non-{@code null}. */
    public final SampleModel sampleModel;

    /** positive */
    public final int width;

    /**
     * Creates descriptor; rejects invalid numbers and null models.
     *
     * @param format
     *            encoding container, non-{@code null}
     * @param countImage
     *            number of images in source, must be &gt; 0 or -1
     * @param width
     *            pixel width, must be &gt; 0
     * @param height
     *            pixel height, must be &gt; 0
     * @param colorModel
     *            color space, non-{@code null}
     * @param sampleModel
     *            band layout, non-{@code null}
     * @throws NullPointerException
     *             if {@code format}, {@code colorModel} or {@code sampleModel} is
     *             {@code null}
     * @throws IllegalArgumentException
     *             if {@code countImage != -1 && countImage <= 0} or
     *             {@code width <= 0} or {@code height <= 0}
     */
    public ImageInfo(ImageStoreFormat format, int countImage, int width,
            int height, ColorModel colorModel, SampleModel sampleModel)
            throws NullPointerException, IllegalArgumentException {

        if (format == null)
            throw new NullPointerException("format");
        // -1 is allowed as an unknown count; 0 and other negatives are rejected.
        if (countImage <= 0 && countImage != -1)
            throw new IllegalArgumentException(
                    "Invalid image count: " + countImage);
        if (width <= 0)
            throw new IllegalArgumentException("Non-positive width: " + width);
        if (height <= 0)
            throw new IllegalArgumentException(
                    "Non-positive height: " + height);
        if (colorModel == null)
            throw new NullPointerException("colorModel");
        if (sampleModel == null)
            throw new NullPointerException("sampleModel");

        this.format = format;
        this.countImage = countImage;
        this.width = width;
        this.height = height;
        this.colorModel = colorModel;
        this.sampleModel = sampleModel;
    }

    /** Returns {@code max(width, height)}. */
    public int getBiggerSide() {

        return Math.max(width, height);
    }

    /** Returns {@code (0, 0, width, height)}. */
    public Rectangle getBounds() {

        return new Rectangle(0, 0, width, height);
    }

    /** Returns the scale built from the smaller side over 1. */
    public Scale getMinScale() {

        // For a 400x300 image this yields Scale.create(300, 1).
        return Scale.create(getSmallerSide(), 1);
    }

    /**
     * Returns the width/height ratio as a {@link Scale}.
     */
    public Scale getRatio() {

        // For 400x300 this yields Scale.create(400, 300); any reduction is up to Scale.
        return Scale.create(width, height);
    }

    /** Returns {@code (width, height)} as {@link Dimension}. */
    public Dimension getSize() {

        return new Dimension(width, height);
    }

    /** Returns {@code min(width, height)}. */
    public int getSmallerSide() {

        return Math.min(width, height);
    }

    /**
     * Multiline description including color and sample model.
     */
    @Override
    public String toString() {

        return format + ", size=" + width + "x" + height + ", countImage="
                + countImage + "\n\t colorModel=" + colorModel
                + "\n\t sampleModel=" + sampleModel;
    }
}
