/*
 * Maps edition codes to enum constants. Each constant's code is its single edition bit ORed with
 * the IMAGE bit (1 << 5), and a static map accepts the code either with that bit or without it.
 * The static is* helpers strip IMAGE with prune before testing the edition bit, so they give the
 * same answer whether or not IMAGE is set in the int they receive.
 */
package com.garmedor;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents editions of the application.
 */
public enum AddonType
{

    /**
     * Oro edition.
     */
    ORO( Msg.LicenseType_oro, 1 << 4 ),
    /**
     * Professional edition.
     */
    PRO( Msg.LicenseType_pro, 1 << 2 ),
    /**
     * Standard edition.
     */
    STANDARD( Msg.LicenseType_standard, 1 << 3 ),
    /**
     * Trial edition.
     */
    TRIAL( Msg.LicenseType_trial, 1 << 1 );

    private static final int IMAGE = 1 << 5;
    private static final Map< Integer, AddonType > int2Enum;

    static
    {
        int2Enum = new HashMap<>( 4 );

        for( final AddonType licType : values() )
        {
            int2Enum.put( licType.intVal,            licType );
            // Example: PRO is 1 << 2 = 4 and is stored as 4 | 32 = 36, so both 36 and 4 map to
            // PRO.
            int2Enum.put( prune( licType.intVal ), licType );
        }
    }

    public static String displayName( final int value )
    {
        return fromInt( value ).displayName;
    }

    public static AddonType fromInt( final int value )
    {
        // Values not in the map, such as 0 or two edition bits together (4 | 8 = 12), give null;
        // isValid is exactly this check.
        return int2Enum.get( value );
    }

    public static int[] getValues()
    {
        return new int[] {
            TRIAL.toInt(),
            PRO.toInt(),
            STANDARD.toInt(),
            ORO.toInt()
        };
    }

    public static boolean isImageEnabled( final int intVal )
    {
        return ( intVal & IMAGE ) != 0;
    }

    public static boolean isOro( final int intVal )
    {
        // Pruning clears IMAGE only in the input; ORO.toInt() still carries it, but the AND can
        // then match only the edition bit, e.g. prune(48) & 48 = 16, so the result is true.
        return ( prune( intVal ) & ORO.toInt() ) != 0;
    }

    public static boolean isPro( final int intVal )
    {
        return ( prune( intVal ) & PRO.toInt() ) != 0;
    }

    public static boolean isSinglePlatform( final int intVal )
    {
        return isStandard( intVal ) || isPro( intVal );
    }


    public static boolean isStandard( final int intVal )
    {
        return ( prune( intVal ) & STANDARD.toInt() ) != 0;
    }

    public static boolean isTrial( final int intVal )
    {
        return ( prune( intVal ) & TRIAL.toInt() ) != 0;
    }

    public static boolean isValid( final int intVal )
    {
        return fromInt( intVal ) != null;
    }

    public static int prune( int value )
    {
        value &= ~IMAGE;
        return value;
    }


    private final String displayName;
    private final int intVal;


    private AddonType( final String displayName, final int intVal )
    {
        this.displayName = displayName;
        // Every constant gets the IMAGE bit here, so the instance isImageEnabled is always true,
        // and toInt and getValues always return codes with that bit set.
        this.intVal        = intVal | IMAGE;
    }

    public String displayName()
    {
        return displayName;
    }

    public boolean isImageEnabled()
    {
        return ( intVal & IMAGE ) != 0;
    }

    public boolean isOro()
    {
        return ( prune( intVal ) & ORO.toInt() ) != 0;
    }

    public boolean isPro()
    {
        return ( prune( intVal ) & PRO.toInt() ) != 0;
    }

    public boolean isSinglePlatform()
    {
        return isStandard() || isPro();
    }

    public boolean isStandard()
    {
        return ( prune( intVal ) & STANDARD.toInt() ) != 0;
    }

    public boolean isTrial()
    {
        return ( prune( intVal ) & TRIAL.toInt() ) != 0;
    }

    public boolean isXmlStructEnabled()
    {
        return isPro() ||
                 isOro() ||
               isTrial();
    }

    public int toInt()
    {
        return intVal;
    }
}
