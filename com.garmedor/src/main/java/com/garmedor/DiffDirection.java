package com.garmedor;

/**
 * Represents information about change direction and can't be instantiated.
 */
public final class DiffDirection
{
    /**
     * Invalid difference direction constant, which is used to remove direction
     * from {@code int} value.
     */
    public static final int MASK = 3 << 2;

    /**
     * Indicates that difference comes from the first ancestor.
     */
    public static final int ANCESTOR_FIRST = 1 << 2;
    /**
     * Indicates that difference comes from the second ancestor.
     */
    public static final int ANCESTOR_SECOND = 2 << 2;
    /**
     * Indicates that difference comes from both ancestors.
     */
    public static final int CONFLICT = 3 << 2;

    /**
     * Indicates that element is deleted from both ancestors, but is present (as
     * {@code DiffType.DIFFERENT})between two newer revisions. Such element can be
     * removed from the leaf.
     */
    public static final int PSEUDO_CONFLICT = 4 << 2;

    /**
     * Indicates that source of difference is unknown in two-way diff.
     */
    public static final int UNKNOWN = 8 << 2;

    /**
     * Returns display name of specified value.
     *
     * @param value value
     * @return display name of specified value.
     * @throws IllegalArgumentException if specified value is invalid.
     */
    public static String displayName( final int value )
    {
        // Directions use bits 2-3, above the DiffType bits 0-1, and PSEUDO_CONFLICT (16) and
        // UNKNOWN (32) lie outside MASK. Only the three masked directions have names. Values that
        // still carry type bits or flags throw, so mask with MASK first.
        switch( value )
        {
            case ANCESTOR_FIRST:
                return "first";  //$NON-NLS-1$
            case ANCESTOR_SECOND:
                return "second"; //$NON-NLS-1$
            case CONFLICT:
                return "conflicting"; //$NON-NLS-1$
            default:
                throw new IllegalArgumentException( "value" ); //$NON-NLS-1$
        }
    }

    /**
     * Private constructor.
     */
    private DiffDirection()
    {
    }
}
