package com.garmedor.image.internal;

import com.garmedor.image.internal.common.GeomUtil;
import com.norvabex.MathUtil;

import java.math.RoundingMode;

/**
 * Implementation of Scale as primitive double. Fast, but imprecise.
 */
final class ScaleDouble extends Scale {

/** No scale. */
private final static ScaleDouble NO_SCALE =
    new ScaleDouble(1);

/** Coefficient. */
private final double value;

/**
 * Factory method.
 * 
 * @param value Initialization value.
 * @return No scale or computed scale.
 */
static Scale createInt(final double value) {
    // Zero maps to NO_SCALE (value one) instead of being rejected; Scale.create already refuses
    // zero before reaching here.
    if (Double.compare(value, 0) == 0) {
        return NO_SCALE;
    }

    return new ScaleDouble(value);
}

/**
 * Factory method for unscaling transformation.
 * 
 * @param widthIn Input width.
 * @param heightIn Input height.
 * @param widthOut Output width.
 * @param heightOut Output height.
 * @return Computed scale.
 * @throws IllegalArgumentException Bad parameter sent.
 */
static Scale createInt(
        final int widthIn, final int heightIn,
        final int widthOut, final int heightOut)
throws IllegalArgumentException {
    // The fit scale comes from GeomUtil, not from this class's own ratio logic.
    final double value =
        GeomUtil.computeScaleFit(widthIn, heightIn, widthOut, heightOut);

    return createInt(value);
}

/**
 * Initializes object.
 * 
 * @param value Coefficient value.
 * @throws IllegalArgumentException Value is invalid.
 */
private ScaleDouble(final double value) throws IllegalArgumentException {
    if (!MathUtil.isDetermined(value)) {
        throw new IllegalArgumentException("Not-determined value " + value);
    }
    if (value <= 0) {
        throw new IllegalArgumentException("Not positive value " + value);
    }

    this.value = value;
}

/** {@inheritDoc} */
@Override
public int compareTo(final Scale o) {
    final ScaleDouble other = (ScaleDouble)o;
    return Double.compare(this.value, other.value);
}

/** {@inheritDoc} */
@Override
public double getValueAsDouble()
    { return value; }

/** {@inheritDoc} */
@Override
public int hashCode() {
    // Zero is mapped to hash 0 so +0.0 and -0.0 would collide; the constructor refuses both
    // anyway.
    long temp = value != +0.0d ? Double.doubleToLongBits(value) : 0L;
    return (int)(temp ^ (temp >>> 32));
}

/** {@inheritDoc} */
@Override
int scaleInt(final int value, final boolean isDivide, final RoundingMode mode) {
    final double valueTmp;
    if (isDivide) {
        valueTmp = value / this.value;
    }else {
        valueTmp = value * this.value;
    }

    final int valueOut;
    switch (mode) {
        case CEILING:
            // Casting to int saturates at Integer.MIN_VALUE or MAX_VALUE for results outside int
            // range.
            valueOut = (int)Math.ceil(valueTmp);
            break;

        case FLOOR:
            valueOut = (int)Math.floor(valueTmp);
            break;

        case HALF_UP:
            valueOut = (int)Math.round(valueTmp);
            break;

        default:
            throw new IllegalArgumentException("mode: " + mode);
    }

    return valueOut;
}

/** {@inheritDoc} */
@Override
Scale scaleInt(final Scale scaleOther, final boolean isDivide) {
    if (isDivide) {
        // Goes through Scale.create, so the result is built by the configured backend, not
        // necessarily a ScaleDouble.
        return create(value / ((ScaleDouble)scaleOther).value);
    }else {
        return create(value * ((ScaleDouble)scaleOther).value);
    }
}

/** {@inheritDoc} */
@Override
public String toString()
    { return String.valueOf(value); }
}
