/*
 * Time units, each with a display label, a fixed length in milliseconds and an integer code that
 * rises with that length (MILLIS 0 up to YEARS 7). MONTHS is fixed at 30 days and YEARS at 365
 * days. Codes map back to units through a lookup table filled once at class initialization.
 * ASCENDING gives the units ordered by length, because the constants themselves are declared
 * alphabetically.
 */
package com.norvabex.eclipse.util;

import com.garmedor.Msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public enum TimeUnit {

    /**
     * Declaration order is alphabetical, not by length, so values() and ordinal() do not follow
     * size; use ASCENDING or toInt() when order matters.
     */
    DAYS( Msg.TimeFormatter_days,   24L * 60L * 60L * 1000L, 4 ),
    HOURS( Msg.TimeFormatter_hours,  60L * 60L * 1000L,      3 ),
    MILLIS( Msg.TimeFormatter_millis, 1L,                     0 ),
    MINUTES( Msg.TimeFormatter_minutes, 60L * 1000L,            2 ),
    MONTHS( Msg.TimeFormatter_months, 30L * 24L * 60L * 60L * 1000L, 6 ),
    SECONDS( Msg.TimeFormatter_seconds, 1000L,                   1 ),
    WEEKS( Msg.TimeFormatter_weeks,  7L * 24L * 60L * 60L * 1000L,  5 ),
    YEARS( Msg.TimeFormatter_years,  365L * 24L * 60L * 60L * 1000L, 7
    );

    // ascending unit order
    public static final Set<TimeUnit> ASCENDING;

    static {
        // LinkedHashSet keeps insertion order, and the insertion order here is the order by
        // length.
        Set<TimeUnit> set = new LinkedHashSet<TimeUnit>();
        set.add( MILLIS );
        set.add( SECONDS );
        set.add( MINUTES );
        set.add( HOURS );
        set.add( DAYS );
        set.add( WEEKS );
        set.add( MONTHS );
        set.add( YEARS );
        ASCENDING = Collections.unmodifiableSet( set );
    }

    /**
     * Filled by the static block below; the enum constants already exist when it runs, so values()
     * returns all eight units.
     */
    private static final Map<Integer, TimeUnit> int2enum = new HashMap<Integer, TimeUnit>( 8 );
    static {
        for( TimeUnit unit : values() ) {
            int2enum.put( Integer.valueOf( unit.intVal ), unit );
        }
    }

    private final String text;
    private final long   millis;
    private final int    intVal;

    private TimeUnit( final String text, final long millis, final int intVal ) {
        this.text = text;
        this.millis = millis;
        this.intVal = intVal;
    }

    public  String label() {
        return this.text;
    }

    public int toInt() {
        return this.intVal;
    }

    /**
     * Only the codes 0 to 7 are mapped: fromInt(5) returns WEEKS, and fromInt(8) throws
     * IllegalArgumentException.
     */
    public static TimeUnit fromInt( final int intVal ) {
        if( !int2enum.containsKey( Integer.valueOf( intVal ) ) ) {
            throw new IllegalArgumentException( "intVal" ); //$NON-NLS-1$
        }
        return int2enum.get(Integer.valueOf( intVal ) );
    }

    public long toMillis() {
        return this.millis;
    }

    /**
     * Integer division truncates, so MILLIS gives 0 and DAYS gives 86400.
     */
    public long toSeconds() {
        return this.millis / 1000L;
    }

    @Override
	public String toString() {
        return this.text;
    }
}
