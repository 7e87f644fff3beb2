package com.garmedor;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Converts between the three supported line delimiters and the names stored in preferences.
 */
public final class DelimiterHelper
{
    /**
     * Contains Mac OS 9 line delimiter.
     */
    public static final String MACOS9_DELIMITER      = "\r";
    /**
     * Name of Mac OS 9 line delimiter.
     */
    private static final String MACOS9_DELIMITER_NAME = "Mac OS 9";

    /**
     * Contains line delimiter for current platform.
     */
    public static final String OS_DELIMITER =
        System.getProperty( "line.separator" );


    /**
     * Contains name of line delimiter for current platform.
     */
    public static final String OS_DELIMITER_NAME =
        getDelimiterName( OS_DELIMITER );

    /**
     * Contains Unix line delimiter.
     */
    public static final String UNIX_DELIMITER       = "\n";
    /**
     * Name of Unix line delimiter.
     */
    private static final String UNIX_DELIMITER_NAME = "Unix";


    /**
     * Contains Windows line delimiter.
     */
    public static final String WINDOWS_DELIMITER       = "\r\n";
    /**
     * Name of Windows line delimiter.
     */
    private static final String WINDOWS_DELIMITER_NAME = "Windows";


    /**
     * Returns all supported line delimiter names.
     *
     * @return all supported line delimiter names.
     */
    public static String[] delimiterNames()
    {
        // Each call returns a new array, so callers may modify it.
        return new String[] {
            WINDOWS_DELIMITER_NAME,
            UNIX_DELIMITER_NAME,
            MACOS9_DELIMITER_NAME
        };
    }

    /**
     * Returns the line delimiter from specified preferences.
     *
     * @param prefs
     *            preferences.
     * @return the line delimiter.
     */
    public static String getDelimiter( final IPreferenceStore prefs )
    {
        // The preference stores the delimiter name, not its characters, so the name is converted
        // here.
        return getDelimiter( getDelimiterName( prefs ) );
    }


    /**
     * Returns the line delimiter specified by name.
     *
     * @param delimiterName
     *            line delimiter name.
     * @return the line delimiter.
     */
    public static String getDelimiter( final String delimiterName )
    {
        // Names are matched exactly and case-sensitively.
        if( UNIX_DELIMITER_NAME.equals( delimiterName ) )
        {
            return UNIX_DELIMITER;
        }
        else if( WINDOWS_DELIMITER_NAME.equals( delimiterName ) )
        {
            return WINDOWS_DELIMITER;
        }
        else if( MACOS9_DELIMITER_NAME.equals( delimiterName ) )
        {
            return MACOS9_DELIMITER;
        }

        // With assertions disabled, an unknown or null name yields null, and callers must handle
        // that.
        assert false : "Invalid line delimiter name."; //$NON-NLS-1$
        return null;
    }


    /**
     * Returns the line delimiter name from specified preferences.
     *
     * @param prefs
     *            preferences.
     * @return the line delimiter name.
     */
    public static String getDelimiterName( final IPreferenceStore prefs )
    {
        return prefs.getString( PrefKey.T_LINE_DELIMITER.toString() );
    }


    /**
     * Returns the line delimiter name specified by delimiter.
     *
     * @param delimiter
     *            line delimiter.
     * @return the line delimiter name.
     */
    public static String getDelimiterName( final String delimiter )
    {
        // The whole string is compared, so "\r\n" maps to Windows and never to Unix or Mac OS 9.
        if( UNIX_DELIMITER.equals( delimiter ) )
        {
            return UNIX_DELIMITER_NAME;
        }
        else if( WINDOWS_DELIMITER.equals( delimiter ) )
        {
            return WINDOWS_DELIMITER_NAME;
        }
        else if( MACOS9_DELIMITER.equals( delimiter ) )
        {
            return MACOS9_DELIMITER_NAME;
        }

        // With assertions disabled, an unknown delimiter yields an empty name.
        assert false : "Invalid line delimiter."; //$NON-NLS-1$
        return "";
    }
}
