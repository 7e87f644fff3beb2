package com.garmedor.image.internal;

import com.norvabex.MathUtil;

import java.awt.image.RenderedImage;
import java.util.Comparator;

/** This class allows to compare images according their size. */
public class ComparatorSize<T extends RenderedImage> implements Comparator<T> {

    /** Allow compare height. */
    public static final int MASK_HEIGHT = 2;

    /** Allow compare width. */
    public static final int MASK_WIDTH = 1;

    /** If not assigned the exception NullPointerException is thrown, otherwise images with null reference values are
     * treated as greater. */
    public static final int MASK_ALLOW_NULL = 0x10;

    /** Inverse order of comparision, not natural one. */
    public static final int MASK_DESCENDING = 8;

    /** If assigned HEIGHT is the most important, otherwise WIDTH. */
    public static final int MASK_PRIORITY_HEIGHT = 4;

    /** All combinations of masks. */
    private static final int MASK_ALL =
        MASK_HEIGHT | MASK_WIDTH | MASK_ALLOW_NULL | MASK_DESCENDING | MASK_PRIORITY_HEIGHT;

    private final int mask;

    public ComparatorSize(int mask) {
        // Any bit outside the five defined masks is rejected; mask 0 is allowed, and then all
        // non-null images compare equal.
        if ((mask & ~MASK_ALL) != 0)
            throw new IllegalArgumentException("Invalid mask: " + mask);

        this.mask = mask;
    }

    @Override
    public int compare(T image1, T image2) {

        // Process null references
        if (isSet(MASK_ALLOW_NULL)) {
            if (image1 == null)
                return (image2 != null) ? +1 : 0;
            if (image2 == null)
                return -1;
        } else {
            if (image1 == null)
                throw new NullPointerException("image1");
            if (image2 == null)
                throw new NullPointerException("image2");
        }

        // Compare images
        int res = 0;
        // The priority dimension decides first, and the other is used only on a tie and only if
        // its mask bit is set.
        if (isSet(MASK_PRIORITY_HEIGHT)) {
            if (isSet(MASK_HEIGHT)) {
                res = MathUtil.compare(image1.getHeight(), image2.getHeight());
            }
            if (res == 0 && isSet(MASK_WIDTH)) {
                res = MathUtil.compare(image1.getWidth(), image2.getWidth());
            }
        } else {
            if (isSet(MASK_WIDTH)) {
                res = MathUtil.compare(image1.getWidth(), image2.getWidth());
            }
            if (res == 0 && isSet(MASK_HEIGHT)) {
                res = MathUtil.compare(image1.getHeight(), image2.getHeight());
            }
        }
        // Descending order flips only non-zero results; a null ordering returned earlier is not
        // flipped.
        if (res != 0 && isSet(MASK_DESCENDING)) {
            res = -res;
        }
        return res;
    }

    private boolean isSet(int bitMask) {
        if ((this.mask & bitMask) != 0)
            return true;
        return false;
    }
}
