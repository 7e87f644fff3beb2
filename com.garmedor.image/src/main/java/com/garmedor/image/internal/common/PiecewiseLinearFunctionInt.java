package com.garmedor.image.internal.common;

/**
 * Increasing function through the given points (x1, y1, x2, y2, ...), linear between them and
 * extended along the first and last pieces beyond them. Values are rounded to the nearest integer.
 */
public final class PiecewiseLinearFunctionInt implements IFunctionInt {

    private final int[] xs;
    private final int[] ys;

    /**
     * @param points
     *            x and y of each point, with x and y increasing, at least two points
     * @throws IllegalArgumentException
     *             for an odd count, fewer than two points or values not increasing
     */
    public PiecewiseLinearFunctionInt(int... points) throws IllegalArgumentException {
        if (points.length % 2 != 0 || points.length < 4)
            throw new IllegalArgumentException("Needs pairs of at least two points");
        int count = points.length / 2;
        xs = new int[count];
        ys = new int[count];
        for (int i = 0; i < count; i++) {
            xs[i] = points[2 * i];
            ys[i] = points[2 * i + 1];
            if (i > 0 && (xs[i] <= xs[i - 1] || ys[i] <= ys[i - 1]))
                throw new IllegalArgumentException("Points not increasing at " + i);
        }
    }

    private static int map(int v, int[] from, int[] to) {
        int piece = 0;
        while (piece < from.length - 2 && v > from[piece + 1])
            piece++;
        double t = (double) (v - from[piece]) / (from[piece + 1] - from[piece]);
        return (int) Math.round(to[piece] + t * (to[piece + 1] - to[piece]));
    }

    @Override
    public int getY(int x) {
        return map(x, xs, ys);
    }

    @Override
    public int getX(int y) {
        return map(y, ys, xs);
    }
}
