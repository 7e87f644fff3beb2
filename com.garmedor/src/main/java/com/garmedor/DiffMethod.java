/*
 * Lists the ways two items can be compared, each with a distinct bit from 1 to 16 plus label and
 * tooltip texts, and converts between EnumSets and bit masks with fromInt and toInt. format joins
 * the labels with '/' and caches each result per set in a static map. formatForToolTip builds a
 * comma-separated sentence, and prune drops the methods that do not fit the by-content preference.
 */
package com.garmedor;

import com.norvabex.StringUtil;
import com.norvabex.util.OS;
import com.norvabex.util.TimeFormatter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;

public enum DiffMethod
{
    AS_TEXT        ( 1 << 1, "",
                              ""  ),
    /**
     * The label and tooltip are chosen once, when the class loads, from OS.WIN.
     */
    ATTRIBUTES ( 1 << 4, OS.WIN ? Msg.DiffMethod_attributes :
                                  Msg.DiffMethod_permissions,
                         OS.WIN ? Msg.DiffMethod_ttAttributes :
                                  Msg.DiffMethod_ttPermissions ),
    BYTE_BY_BYTE   ( 1 << 0, Msg.DiffMethod_bbb,
                             Msg.DiffMethod_ttBbb     ),
    DATE           ( 1 << 3, Msg.DiffMethod_date,
                             Msg.DiffMethod_ttDate    ),
    SIZE           ( 1 << 2, Msg.DiffMethod_size,
                             Msg.DiffMethod_ttSize    );

    /**
     * Cache keyed by set equality; format fills it lazily and nothing in this enum removes
     * entries.
     */
    private static Map< Set< DiffMethod >, String > method2Text =
        new HashMap<>( 4 );

    private static final boolean isSet( final int number, final int field )
    {
        return ( number & field ) != 0;
    }

    public static String format( final Set< DiffMethod > diffMethod )
    {
        String text = method2Text.get( diffMethod );

        if( text == null )
        {
            text = "";
            // For an EnumSet, iteration follows declaration order, so {SIZE, DATE} gives the DATE
            // label, then '/', then the SIZE label.
            for( final DiffMethod method: diffMethod )
            {
                text += method.text + '/';
            }

            // Drops the trailing '/'. An empty set leaves an empty string, which is returned but
            // not cached, while {AS_TEXT} alone gives "/", trimmed to an empty string that is
            // cached.
            if( !StringUtil.isEmpty( text ) )
            {
                text = text.substring( 0, text.length() - 1 );
                method2Text.put( diffMethod, text );
            }

            return text;
        }

        return text;
    }

    public static String formatForToolTip( final Set< DiffMethod > diffMethod, Object detail )
    {
        String text = "Different by "; //$NON-NLS-1$
        for( final DiffMethod method: diffMethod )
        {
            if (method == DATE && detail != null)
            {
                // detail is cast to Long and read as milliseconds; dividing by 1000 gives the
                // seconds passed to TimeFormatter.formatDiff.
                text += method.ttText
                        + " [" 
                        + TimeFormatter.formatDiff( (Long)detail / 1000 ) // field is in milisecs
                        + "], "; //$NON-NLS-1$
            }
            else
            {
                text += method.ttText + ", "; //$NON-NLS-1$
            }
        }

        if( !diffMethod.isEmpty() )
        {
            // Strips the final ", "; an empty set yields just "Different by ".
            text = text.substring( 0, text.length() - 2 );
        }

        return text;
    }

    /**
     * Example: 12 (8 | 4) gives {DATE, SIZE}; bits above 16 match no constant and are ignored.
     */
    public static Set< DiffMethod > fromInt( final int number )
    {
        final Set< DiffMethod > method = EnumSet.noneOf( DiffMethod.class );

        for( final DiffMethod value: DiffMethod.values() )
        {
            if( isSet( number, value.toInt() ) )
            {
                method.add( value );
            }
        }

        return method;
    }

    public static Set< DiffMethod > prune( final Set< DiffMethod > diffMethod,
                                           final IPreferenceStore settings       )
    {
        // Working on a copy leaves the caller's set unchanged.
        final Set< DiffMethod > result = EnumSet.copyOf( diffMethod );
        if( settings.getBoolean( PrefKey.D_DIFF_BY_CONTENT.toString() ) )
        {
            result.remove( DATE       );
            result.remove( SIZE       );
            result.remove( ATTRIBUTES );

            // Keeps at least one method: under by-content, {DATE, SIZE} becomes {AS_TEXT}.
            if( result.isEmpty() )
            {
                result.add( AS_TEXT );
            }
        }
        else
        {
            result.remove( BYTE_BY_BYTE );
            result.remove( AS_TEXT      );
        }

        return result;
    }

    /**
     * Inverse of fromInt: {BYTE_BY_BYTE, AS_TEXT} gives 1 | 2 = 3.
     */
    public static int toInt( final Set< DiffMethod > method )
    {
        int number = 0;
        for( final DiffMethod value: DiffMethod.values() )
        {
            if( method.contains( value ) )
            {
                number |= value.toInt();
            }
        }

        return number;
    }


    private final String text, ttText;

    private final int number;

    private DiffMethod( final int number, String text, String ttText )
    {
         this.number = number;
         this.text        = text;
         this.ttText  = ttText;
    }

    public String text()
    {
        return text;
    }

    public int toInt()
    {
        return number;
    }
}
