package com.garmedor;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents type of difference.
 */
public enum DiffType
{
    /**
     * Element is added to newer ancestor.
     */
    ADDED      ( Msg.DiffType_added      , 0x1, "showAdded"      ),
    /**
     * Element is changed in both ancestors.
     */
    CONFLICTING( Msg.DiffType_conflicting, 0x4, null ),
    /**
     * Element is deleted from newer ancestor.
     */
    DELETED    ( Msg.DiffType_deleted    , 0x2, "showDeleted"    ),
    /**
     * Element is different relative to its two ancestors.
     */
    DIFFERENT  ( Msg.DiffType_different  , 0x3, "showDifferent"  ),
    /**
     * Element has no difference to its ancestor.
     */
    SAME       ( Msg.DiffType_same       , 0x0, "showSame"       );

    /**
     * CONFLICTING (0x4) is registered here but is never returned by fromValue, because MASK is
     * 0x3.
     */
    private static final Map< Integer, DiffType > int2Enum;

    static
    {
        int2Enum = new HashMap<>();

        for( final DiffType diffType : values() )
        {
            int2Enum.put( diffType.value, diffType );
        }
    }


    /**
     * Mask, that is used to extract {@code DiffType} information from
     * specified value.
     */
    public static final int MASK = 0x3;


    /**
     * Only the low two bits are used. For example, 0xF gives DIFFERENT.
     */
    public static DiffType fromValue( final int value )
    {
        return int2Enum.get( value & MASK );
    }

    /**
     * Requires an exact match. CONFLICTING and values carrying direction bits are rejected.
     */
    public static boolean isValid( final int value )
    {
        if( value == ADDED.value   ||
            value == DELETED.value ||
            value == DIFFERENT.value      ||
            value == SAME.value       )    return true;

        return false;
    }

    public static void validate( final int value )
    {
        if( !isValid( value ) )
        {
            throw new IllegalArgumentException( "value" ); //$NON-NLS-1$
        }
    }


    private final int value;
    private final String name, actionId;


    /**
     * Constructs {@code DiffType} object.
     *
     * @param name
     *            type name.
     * @param value
     *            value that is used to distinct this type from others.
     * @param actionId
     *            id of the associated action.
     */
    private DiffType( final String name, final int value, final String actionId )
    {
        this.name  = name;
        this.value = value;
        this.actionId = actionId;
    }

    /**
     * Null for CONFLICTING, which has no associated action.
     */
    public String actionId()
    {
        return actionId;
    }

    @Override
    public String toString()
    {
        return name;
    }

    public int value()
    {
        return value;
    }
}
