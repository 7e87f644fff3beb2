package com.garmedor.image.internal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Implementation of Scale in BigDecimal. It could not be fast but
 * probably precise enough (32 digits of division precision).
 */
final class ScaleBigDecimal extends Scale {
/** No scale. */
private final static ScaleBigDecimal NO_SCALE =
    new ScaleBigDecimal(BigDecimal.ONE);

/** Coefficient. */
private final BigDecimal value;

/** Converts integer to BigDecimal. */
private final static BigDecimal createBI(final int value)
    { return BigDecimal.valueOf(value); }

/**
 * Returns the shared NO_SCALE for a value equal to one, otherwise a new scale.
 * 
 * @param value Value.
 * @return Scale.
 */
private final static ScaleBigDecimal createInt(final BigDecimal value) {
    // BigDecimal.equals also compares scale, so 1.0 is not treated as ONE and yields a new
    // instance rather than NO_SCALE.
    if (value.equals(BigDecimal.ONE)) {
        return NO_SCALE;
    }

    return new ScaleBigDecimal(value);
}

/**
 * Factory method.
 * 
 * @param value Initialization value.
 * @return Computed scale.
 */
static ScaleBigDecimal createInt(final double value) {
    final BigDecimal scale = BigDecimal.valueOf(value);
    return createInt(scale);
}

/**
 * Factory method for unscaling transformation.
 * 
 * @param widthIn Input width.
 * @param heightIn Input height.
 * @param widthOut Output width.
 * @param heightOut Output height.
 * @return Computed scale.
 */
static ScaleBigDecimal createInt(final int widthIn, final int heightIn,
        final int widthOut, final int heightOut) {
    // Only the literal 1x1 to 1x1 case returns NO_SCALE directly; other equal sizes still go
    // through division.
    if (widthIn == 1 && widthOut == 1 && heightIn == 1 && heightOut == 1) {
        return NO_SCALE;
    }

    // Output over input with 32 digits; the smaller axis ratio is kept so the image fits both
    // dimensions.
    final BigDecimal scaleW = scaleInt(widthOut, widthIn, true, RoundingMode.HALF_UP);
    final BigDecimal scaleH = scaleInt(heightOut, heightIn, true, RoundingMode.HALF_UP);

    return createInt(scaleW.compareTo(scaleH) < 0 ? scaleW : scaleH);
}

private static final BigDecimal scaleInt(final BigDecimal v1,
        final BigDecimal v2, final boolean isDivide, final RoundingMode mode) {
    if (v2.equals(BigDecimal.ZERO)) {
        throw new IllegalArgumentException("zero coefficient");
    }

    final BigDecimal valueOut;
    if (isDivide) {
        // Division is rounded to 32 fractional digits with the given mode; multiplication is
        // exact.
        valueOut = v1.divide(v2, 32, mode);
    }else {
        valueOut = v1.multiply(v2);
    }
    return valueOut;
}

private static final BigDecimal scaleInt(final int value1,
        final int value2, final boolean isDivide, final RoundingMode mode) {
    final BigDecimal v1big = createBI(value1);
    final BigDecimal v2big = createBI(value2);
    return scaleInt(v1big, v2big, isDivide, mode);
}

/**
 * @param value Coefficient value.
 * @throws IllegalArgumentException Value is invalid.
 */
private ScaleBigDecimal(final BigDecimal value) throws IllegalArgumentException {
    // Zero or negative coefficients are refused, so division by this.value cannot hit zero.
    if (value.signum() <= 0) {
        throw new IllegalArgumentException("Not positive value " + value);
    }
    
    this.value = value;
}

/** {@inheritDoc} */
@Override
public int compareTo(final Scale o) {
    return value.compareTo(((ScaleBigDecimal)o).value);
}

/** {@inheritDoc} */
@Override
public double getValueAsDouble()
    { return value.doubleValue(); }

/** {@inheritDoc} */
@Override
public int hashCode()
    { return super.hashCode(); }

/** {@inheritDoc} */
@Override
int scaleInt(final int value, final boolean isDivide, final RoundingMode mode) {
    final BigDecimal valueBI = createBI(value);
    final BigDecimal valueOutBI = scaleInt(valueBI, this.value, isDivide, mode);
    // The fraction is rounded with the given mode; intValue() wraps silently on overflow instead of throwing.
    return valueOutBI.setScale(0, mode).intValue();
}

/** {@inheritDoc} */
@Override
Scale scaleInt(final Scale scaleOther, final boolean isDivide) {
    if (isDivide) {
        // Division is rounded to 32 fractional digits, so non-terminating quotients such as
        // 1 by 3 still yield a scale.
        return createInt(value.divide(((ScaleBigDecimal)scaleOther).value, 32, RoundingMode.HALF_UP));
    }else {
        return createInt(value.multiply(((ScaleBigDecimal)scaleOther).value));
    }
}

/** {@inheritDoc} */
@Override
public String toString()
    { return String.valueOf(value); }
}
