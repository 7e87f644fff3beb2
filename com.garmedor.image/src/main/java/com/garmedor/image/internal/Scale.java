package com.garmedor.image.internal;

import com.garmedor.image.internal.common.GeomUtil;
import com.norvabex.MathUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.math.RoundingMode;

/**
 * Scale (multiplier) that could be represented as single value.
 */
public abstract class Scale implements Comparable<Scale> {

/**
 * Scale coefficient as double (could be very very oddly approximated).
 */
private final static int SCALE_DOUBLE = 1;

/**
 * Scale coefficient as BigDecimal (could be very very slow).
 */
private final static int SCALE_BIG_DECIMAL = 2;

/**
 * Scale coefficient as int/int rational (could be very loss).
 */
private final static int SCALE_RATIONAL = 3;

/**
 * Real scale coefficient.
 */
private final static int SCALE = SCALE_RATIONAL;

/**
 * No scale at all.
 */
public final static Scale NO = Scale.create(1, 1, 1, 1);

/**
 * Creates scale.
 * 
 * @param value Real value.
 * @return Computed scale.
 * @throws IllegalArgumentException Value is invalid in this context.
 */
public final static Scale create(final double value) throws IllegalArgumentException {
    // Rejects values MathUtil.isDetermined reports as undetermined before any backend sees them.
    if (!MathUtil.isDetermined(value)) {
        throw new IllegalArgumentException("Not-determined value " + value);
    }
    if (value <= 0) {
        throw new IllegalArgumentException("Not positive value " + value);
    }

    final Scale scale;
    // SCALE is a compile-time constant, so only the rational branch is ever taken; the others are
    // kept selectable by editing SCALE.
    switch(SCALE) {
        case SCALE_DOUBLE:
            scale = ScaleDouble.createInt(value);
            break;

        case SCALE_BIG_DECIMAL:
            scale = ScaleBigDecimal.createInt(value);
            break;

        case SCALE_RATIONAL:
            scale = ScaleRational.createInt(value);
            break;

        default:
            throw new IllegalStateException();
    }

    return scale;
}

/**
 * Creates scale by matching two sizes.
 * 
 * @param sizeIn Input size.
 * @param sizeOut Output size.
 * @return Computed scale.
 * @throws IllegalArgumentException Bad parameter.
 */
public final static Scale create(final int sizeIn, final int sizeOut) throws IllegalArgumentException {
    if (sizeIn <= 0 || sizeOut <= 0) {
        throw new IllegalArgumentException("Invalid sizes: " + sizeIn + "/" + sizeOut);
    }

    // Same size on both axes, so the result is simply sizeOut/sizeIn, e.g. 200 in and 50 out gives
    // 1/4.
    return create(sizeIn, sizeIn, sizeOut, sizeOut);
}

/**
 * Creates scale by matching two sets of sizes.
 * 
 * @param widthIn Input width.
 * @param heightIn Input height.
 * @param widthOut Output width.
 * @param heightOut Output height.
 * @return Computed scale.
 * @throws IllegalArgumentException Bad parameter.
 */
public final static Scale create(final int widthIn, final int heightIn, final int widthOut, final int heightOut)
throws IllegalArgumentException {
    // Zero sizes are rejected here because the backends divide by the input size.
    if (widthIn <= 0 || heightIn <= 0) {
        throw new IllegalArgumentException("Invalid input size " + widthIn + "x" + heightIn);
    }
    if (widthOut <= 0 || heightOut <= 0) {
        throw new IllegalArgumentException("Invalid output size " + widthOut + "x" + heightOut);
    }

    final Scale scale;
    switch(SCALE) {
        case SCALE_DOUBLE:
            scale = ScaleDouble.createInt(widthIn, heightIn, widthOut, heightOut);
            break;

        case SCALE_BIG_DECIMAL:
            scale = ScaleBigDecimal.createInt(widthIn, heightIn, widthOut, heightOut);
            break;

        case SCALE_RATIONAL:
            scale = ScaleRational.createInt(widthIn, heightIn, widthOut, heightOut);
            break;

        default:
            throw new IllegalStateException();
    }

    return scale;
}

/**
 * Creates scale between image size and original size defined in image infrmation.
 * 
 * @param image Current image.
 * @param descriptor Image information.
 * @return Computed scale.
 * @throws NullPointerException One of parameters is <code>null</code>.
 * @throws IllegalArgumentException Bad parameter.
 */
public final static Scale create(final RenderedImage image, final ImageInfo descriptor) throws IllegalArgumentException {
    if (descriptor == null) {
        throw new NullPointerException("descriptor");
    }
    if (image == null) {
        throw new NullPointerException("image");
    }

    // Input is the original size from the descriptor and output is the image size, so a half-size
    // layer of a 1000x800 original (500x400) gives 1/2.
    return Scale.create(
        descriptor.width, descriptor.height,
        image.getWidth(), image.getHeight());
}

public final Dimension divide(final Dimension size)
    { return scale(size, true); }

public final Point divide(final Point point)
    { return scale(point, true); }

public final Rectangle divide(final Rectangle rect)
    { return scale(rect, true); }

public final Scale divide(final Scale scaleOther) throws NullPointerException {
    if (scaleOther == null) {
        throw new NullPointerException("scale");
    }

    // scaleOther must be of the same concrete backend as this; the backends cast it without a
    // check.
    return scaleInt(scaleOther, true);
}

/** {@inheritDoc} */
@Override
public final boolean equals(final Object o) {
    if(this == o) {
        return true;
    }
    // Equality requires the same concrete class, so the casts in compareTo never see a mixed pair
    // through equals.
    if(o == null || getClass() != o.getClass()) {
        return false;
    }

    final Scale that = (Scale)o;
    if(this.compareTo(that) != 0) {
        return false;
    }

    return true;
}

public abstract double getValueAsDouble();

/** {@inheritDoc} */
@Override
public int hashCode() {
    // Hash comes from the double value so equal fractions such as 1/2 and 2/4 hash alike; equals
    // uses compareTo for the same reason.
    final long bits = Double.doubleToLongBits(getValueAsDouble());
    return (int)(bits^(bits >>> 32));
}

/**
 * Compares against NO, which is a ScaleRational; with another backend selected the cast in
 * compareTo would fail.
 */
public final boolean isIdentity()
    { return compareTo(NO) == 0; }

public final Dimension multiply(final Dimension size)
    { return scale(size, false); }

public final Point multiply(final Point point)
    { return scale(point, false); }

public final Rectangle multiply(final Rectangle rect)
    { return scale(rect, false); }

public final Scale multiply(final Scale scaleOther)
    { return scaleInt(scaleOther, false); }

/**
 * Scales input dimensions.
 * 
 * @param size Input size.
 * @param divide Divide instead of multiplication.
 * @return Scaled dimensions.
 * @throws IllegalArgumentException One of parameters is invalid or
 *                                  empty size (zero will lead to INF).
 */
private final Dimension scale(final Dimension size, final boolean divide)
throws IllegalArgumentException {
    // An empty size is rejected up front; points are not checked, so zero coordinates scale
    // normally.
    if (GeomUtil.isEmpty(size)) {
        throw new IllegalArgumentException("Empty size: " + size);
    }

    final int width = scaleInt(size.width, divide);
    final int height = scaleInt(size.height, divide);
    return new Dimension(width, height);
}

/**
 * Scales input point.
 * 
 * @param point Input point.
 * @param divide Divide instead of multiplication.
 * @return Scaled point.
 * @throws IllegalArgumentException One of parameters is invalid.
 */
private final Point scale(final Point point, final boolean divide) {
    final int x = scaleInt(point.x, divide);
    final int y = scaleInt(point.y, divide);
    return new Point(x, y);
}

/**
 * Scales input rectangle.
 * 
 * @param rect Rect.
 * @param isDivide Divide instead of multiplication.
 * @return Scaled rectangle. It differs from mathematical equivalent
 *         because of fact that width and height are measured in full
 *         pixels. So it grows little to include all input pixels (this
 *         behavior is used in cropping functions).
 * 
 * @throws IllegalArgumentException One of parameters is invalid.
 */
protected Rectangle scale(final Rectangle rect, final boolean isDivide)
throws IllegalArgumentException {
    if (rect.isEmpty()) {
        throw new IllegalArgumentException("Empty rect: " + rect);
    }

    // Origin rounds down and far edge rounds up, so the result covers every touched pixel: 1/2 on
    // x=3,width=3 gives x=1 and end ceil(3)=3, width 2.
    final int x = scaleInt(rect.x, isDivide, RoundingMode.FLOOR);
    final int y = scaleInt(rect.y, isDivide, RoundingMode.FLOOR);

    final int xIn2 = rect.x + rect.width;
    final int yIn2 = rect.y + rect.height;
    final int width = scaleInt(xIn2, isDivide, RoundingMode.CEILING) - x;
    final int height = scaleInt(yIn2, isDivide, RoundingMode.CEILING) - y;

    return new Rectangle(x, y, width, height);
}

/**
 * Scales single coordinate.
 * 
 * @param value Input coordinate value.
 * @param divide Divide instead of multiplication.
 * @return Scaled value.
 * @throws IllegalArgumentException Result takes one of invalid values. 
 */
final int scaleInt(final int value, final boolean divide) {
    // Plain coordinates and sizes round half up, e.g. 5 at 1/2 gives 3.
    return scaleInt(value, divide, RoundingMode.HALF_UP);
}

/**
 * Scales single coordinate.
 * 
 * @param value Input coordinate value.
 * @param isDivide Divide instead of multiplication.
 * @param mode Rounding mode.
 * @return Scaled value.
 * @throws IllegalArgumentException Result takes one of invalid values. 
 */
abstract int scaleInt(final int value, final boolean isDivide, final RoundingMode mode);

/**
 * Scales this scale.
 * 
 * @param scaleOther Scale.
 * @param isDivide Divide instead of multiplication.
 * @return Scaled value.
 * @throws IllegalArgumentException Result takes one of invalid values. 
 */
abstract Scale scaleInt(final Scale scaleOther, final boolean isDivide);
}
