package com.garmedor.image.internal.common;

/**
 * A monotonic function on integers and its inverse.
 */
public interface IFunctionInt {

    /** The y value of x. */
    int getY(int x);

    /** The x value whose y value is y. */
    int getX(int y);
}
