package com.garmedor;

/**
 * Contains diff type, direction and number of sub-diffs.
 */
public final class DiffResult
{
    /**
     * One slot per relation, all null, meaning no counts.
     */
    public static final DiffCounts[] NO_DIFF_COUNTS;

    static
    {
        NO_DIFF_COUNTS = new DiffCounts[ Relation.getCount() ];
    }


    public static int getDiffCount( final DiffResult result, final int relation )
    {
        return result == null ? 0 : result.getDiffCount( relation );
    }

    /**
     * Returns diff type of specified diff result. This method is provided to get
     * diff type even if diff result is not specified (in that cases it returns
     * {@code DiffType#SAME}).
     *
     * @param result
     *            diff result.
     * @return diff type of specified diff result or {@code DiffType#SAME} if
     *         diff result is not specified.
     */
    public static DiffType getDiffType( final DiffResult result )
    {
        // fromValue reads only the low two type bits, so direction bits are ignored.
        return result != null ? DiffType.fromValue( result.typeAndDir ) :
                                DiffType.SAME;
    }

    /**
     * Returns diff type and direction of specified diff result. This method is
     * provided to get diff type and direction even if diff result is not
     * specified (in that cases it returns {@code DiffType#SAME}).
     *
     * @param result
     *            diff result.
     * @return diff type and direction of specified diff result or
     *         {@code DiffType#SAME} if diff result is not specified.
     */
    public static int getTypeAndDirection( final DiffResult result )
    {
        return result != null ? result.typeAndDir : DiffType.SAME.value();
    }

    public static boolean hasThreeWayConflicts( final DiffResult diffResult )
    {
        return diffResult == null ? false : diffResult.hasThreeWayTextConflicts();
    }

    /**
     * Returns true only when the type is DIFFERENT, both direction bits are set and
     * PSEUDO_CONFLICT is clear. In that case the answer comes from hasConflicts.
     */
    private static boolean hasThreeWayConflicts( final int     typeAndDir,
                                                        final boolean hasConflicts )
    {
        final DiffType diffType = DiffType.fromValue( typeAndDir );

        if( diffType != DiffType.DIFFERENT ) return false;

        final int isThreeWay = typeAndDir & DiffDirection.MASK;
        if( isThreeWay == DiffDirection.CONFLICT )
        {
            if( ( typeAndDir & DiffDirection.PSEUDO_CONFLICT ) == 0 )
            {
                return hasConflicts;
            }
        }

        return false;
    }


    public final int typeAndDir;

    private final DiffCounts[] diffCounts;
    private final boolean hasConflicts;

    /**
     * Constructs {@code DiffResult} object.
     *
     * @param typeAndDir
     *            diff type and direction.
     * @param diffCounts
     *            diff counts per relation.
     * @param hasConflicts
     *            flag specifying whether there are three-way conflicts.
     */
    public DiffResult( final int typeAndDir,
                       final DiffCounts[] diffCounts,
                       final boolean hasConflicts )
    {
        // Exactly one entry per relation is required. Entries may be null, which counts as zero.
        if( diffCounts.length != Relation.getCount() )
        {
            throw new IllegalArgumentException( "diffCounts" );
        }

        this.typeAndDir = typeAndDir;
        // Only the array is copied here. The DiffCounts objects are shared with the caller.
        this.diffCounts    = diffCounts.clone();
        this.hasConflicts  = hasConflicts;
    }

    /**
     * Returns total number of sub differences for specified relation. If no
     * sub differences exist method returns zero.
     *
     * @return total number of sub differences for specified relation, or zero
     *         if none exist.
     */
    public int getDiffCount( final int relation )
    {
        Relation.validate( relation );

        final DiffCounts relationDiffCounts = diffCounts[ relation ];
        return relationDiffCounts == null ? 0 : relationDiffCounts.total;
    }

    public int[] getDiffCounts()
    {
        final int[] diffCounts =
            new int[ Relation.getCount() ];

        // Only indexes 0 to 2 are filled.
        diffCounts[ 2 ] = getDiffCount( 2 );
        diffCounts[ 1 ] = getDiffCount( 1 );
        diffCounts[ 0 ] = getDiffCount( 0 );

        return diffCounts;
    }

    public DiffCounts getDiffCounts( final int relation )
    {
        Relation.validate( relation );
        return diffCounts[ relation ];
    }

    /**
     * Returns diff type and direction intended to be displayed in title, status
     * bar and node icon.
     *
     * @param role role.
     * @param threeWay flag specifying whether comparison is three-way.
     * @param isText unused flag.
     * @return diff type and direction intended to be displayed in title, status
     *         bar and node icon.
     */
    public int getDisplayDiffTypeAndDirection( final Role role,
                                               final boolean threeWay,
                                               final boolean isText )
    {
        // Two-way results show only the type, and the direction bits are dropped.
        if( !threeWay )
        {
            return DiffType.fromValue( typeAndDir ).value();
        }

        // A three-way CONFLICT without real text conflicts gets PSEUDO_CONFLICT for display. For
        // example, 0x3|0xC=15 with hasConflicts false becomes 31.
        final boolean isDiff = ( typeAndDir & DiffType.MASK ) == DiffType.DIFFERENT.value();
        if( isDiff && ( ( typeAndDir & DiffDirection.MASK ) == DiffDirection.CONFLICT ) &&
            ( typeAndDir & DiffDirection.PSEUDO_CONFLICT ) == 0                         &&
                       !hasThreeWayConflicts( typeAndDir, hasConflicts )  )
        {
            return typeAndDir | DiffDirection.PSEUDO_CONFLICT;
        }

        return typeAndDir;
    }

    public boolean hasThreeWayTextConflicts()
    {
        return hasThreeWayConflicts( typeAndDir, hasConflicts );
    }
}
