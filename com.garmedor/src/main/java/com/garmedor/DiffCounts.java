/*
 * Holds, in final fields, difference counts tagged with the DiffMethod set that found them and an
 * optional detail object.
 */
package com.garmedor;

import java.util.Set;

public class DiffCounts
{
    public final int added, deleted, different, total;
    public final Set< DiffMethod > method;
    public final Object detail;

    public DiffCounts( final Set< DiffMethod > method, final int total )
    {
        this( method, total, null );
    }

    public DiffCounts( final Set< DiffMethod > method,
                       final int added,
                       final int deleted,
                       final int different )
    {
        this( method, added, deleted, different, null );
    }

    public DiffCounts( final Set< DiffMethod > method,
                       final int added,
                       final int deleted,
                       final int different, Object detail )
    {
        this.method = method;
        this.added    = added;
        this.deleted  = deleted;
        this.detail = detail;

        this.different  = different;
        // The total is the sum of the three counts, e.g. 2 added, 1 deleted and 3 different give a
        // total of 6.
        this.total         = added + deleted + different;
    }

    /**
     * Total-only form: the breakdown stays zero, so here added + deleted + different need not
     * equal total.
     */
    public DiffCounts( Set< DiffMethod > method,
                       int total, Object detail )
    {
        this.method = method;
        this.added = 0;
        this.deleted = 0;
        this.detail = detail;
        this.different = 0;
        this.total = total;
    }
}
