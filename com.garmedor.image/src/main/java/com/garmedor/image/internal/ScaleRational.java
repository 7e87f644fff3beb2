package com.garmedor.image.internal;

import java.math.RoundingMode;

/**
 * Scale implementation in integer fraction (numerator/denominator).
 */
final class ScaleRational extends Scale {

/** Multiplier used in conversion of real value to rational. */
private final static int COEFF = 10000;

/** No scale. */
private final static ScaleRational NO_SCALE =
    new ScaleRational(1, 1);

/** Numerator (non-negative value). */
private final int numerator;

/** Denominator (positive integer). */
private final int denominator;

/**
 * Factory method.
 * 
 * @param value Initialization value.
 * @return No scale or computed scale.
 */
static Scale createInt(final double value) {
    // Real values are kept to four decimal places: 0.33333 becomes 3333/10000.
    final double valueTmp = value * COEFF;
    // Limits value to about 214748.3647 so the rounded numerator fits an int; values under 0.00005
    // round to numerator 0.
    if (valueTmp > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Too high value: " + valueTmp);
    }
    final int numerator = (int)Math.round(valueTmp);
    return createInt(numerator, COEFF);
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
static final ScaleRational createInt(
        final int widthIn, final int heightIn,
        final int widthOut, final int heightOut)
        {
    // Ratios are output over input per axis; the smaller one wins so the result fits both, e.g.
    // 1000x500 into 100x100 gives 1/10.
    final ScaleRational scaleW = createInt(widthOut, widthIn);
    final ScaleRational scaleH = createInt(heightOut, heightIn);

    return scaleW.compareTo(scaleH) < 0 ? scaleW : scaleH;
}

/**
 * Factory method.
 * 
 * @param numerator Initialization numerator value.
 * @param denominator Initialization denominator value.
 * @return No scale or computed scale.
 */
private static final ScaleRational createInt(final int numerator, final int denominator) {
    // Fractions are not reduced, so only exactly 1/1 shares NO_SCALE; 2/2 is a separate but equal
    // instance.
    if (numerator == 1 && denominator == 1) {
        return NO_SCALE;
    }

    return new ScaleRational(numerator, denominator);
}

/**
 * Initializes object.
 * 
 * @param numerator Numerator (could be zero).
 * @param denominator Denominator. Zero has no sense.
 * @throws IllegalArgumentException Value is invalid.
 */
private ScaleRational(final int numerator, final int denominator)
throws IllegalArgumentException {
    if (numerator < 0) {
        throw new IllegalArgumentException("Numerator is negative");
    }
    if (denominator <= 0) {
        throw new IllegalArgumentException("Denominator is not positive");
    }

    this.numerator = numerator;
    this.denominator = denominator;
}

/** {@inheritDoc} */
@Override
public int compareTo(final Scale o) {
    final ScaleRational other = (ScaleRational)o;

    // Cross-multiplication in long avoids int overflow and makes unreduced equal fractions compare
    // as 0.
    final long lhs = (long)this.numerator*other.denominator;
    final long rhs = (long)this.denominator*other.numerator;

    final int res;
    if (lhs < rhs) {
        res = -1;
    }else if (lhs > rhs) {
        res = 1;
    }else {
        res = 0;
    }

    return res;
}

/** {@inheritDoc} */
@Override
public double getValueAsDouble() {
    return (double)numerator/denominator;
}

/** {@inheritDoc} */
@Override
public int hashCode() {
    // Equal fractions like 1/2 and 2/4 must share the hash code.
    return super.hashCode();
}

/** {@inheritDoc} */
@Override
int scaleInt(final int value, final boolean isDivide, final RoundingMode mode) {
    final int valueOut;
    switch (mode) {
        case CEILING:
            if (isDivide) {
                // Arithmetic is done in double, so very large operands can lose exactness before
                // rounding; a zero numerator makes division return Integer.MAX_VALUE.
                valueOut = (int)Math.ceil((double)value*denominator/numerator);
            }else {
                valueOut = (int)Math.ceil((double)value*numerator/denominator);
            }
            break;

        case FLOOR:
            if (isDivide) {
                valueOut = (int)Math.floor((double)value*denominator/numerator);
            }else {
                valueOut = (int)Math.floor((double)value*numerator/denominator);
            }
            break;

        case HALF_UP:
            if (isDivide) {
                valueOut = (int)Math.round((double)value*denominator/numerator);
            }else {
                valueOut = (int)Math.round((double)value*numerator/denominator);
            }
            break;

        default:
            throw new IllegalArgumentException("mode: " + mode);
    }

    return valueOut;
}

/** {@inheritDoc} */
@Override
Scale scaleInt(final Scale scaleOther, final boolean isDivide) {
    final ScaleRational other = (ScaleRational)scaleOther;

    final long n;
    final long d;
    if (isDivide) {
        n = (long)numerator*other.denominator;
        d = (long)denominator*other.numerator;
    }else {
        n = (long)numerator*other.numerator;
        d = (long)denominator*other.denominator;
    }

    // Products are in long; results outside the positive int range are refused since fractions are
    // never reduced and would grow with each step.
    if (n <= 0 || d <= 0 || n > Integer.MAX_VALUE || d > Integer.MAX_VALUE) {
        // Warning: This kind of message could be very long in case if
        // "toString()" of instances "this" and "other" are very long.
        throw new IllegalArgumentException(
            "New scale coefficient is out of range "
            + this + (isDivide ? '/' : '*') + scaleOther);
    }

    return createInt((int)n, (int)d);
}

/** {@inheritDoc} */
@Override
public String toString() {
    if (denominator == 1) {
        return "" + numerator;
    }

    return String.format(
        "%d/%d [%.5f]",
        numerator,
        denominator,
        getValueAsDouble());
}
}
