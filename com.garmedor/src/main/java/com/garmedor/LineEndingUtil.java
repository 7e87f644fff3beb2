package com.garmedor;

import com.norvabex.util.Const;

import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Helper class to support different line ending preferences.
 */
public final class LineEndingUtil {

	/**
	 * Unix line ending.
	 */
	public static final String UNIX_ENDING = "\n";

	/**
	 * Windows line ending.
	 */
	public static final String WINDOWS_ENDING = "\r\n";

	/**
	 * Macintosh OS 9 line ending.
	 */
	public static final String MACOS9_ENDING = "\r";

	/**
	 * Returns names of the supported line endings.
	 */
	public static String[] endingNames() {
		// Order here is the order offered to the user, with Windows first; it differs from the
		// checks in fromName and nameFromEnding.
		return new String[]{ WINDOWS_ENDING_NAME, UNIX_ENDING_NAME, MACOS9_ENDING_NAME };
	}

	/**
	 * Maps a display name such as "Unix" to its ending string.
	 */
	public static String fromName( String name ) {
		if( UNIX_ENDING_NAME.equals( name ) ) {
			return UNIX_ENDING;
		}
		if( WINDOWS_ENDING_NAME.equals( name ) ) {
			return WINDOWS_ENDING;
		}
		if( MACOS9_ENDING_NAME.equals( name ) ) {
			return MACOS9_ENDING;
		}

		// An unknown name fails here when assertions are enabled; otherwise the preference value
		// is used. If the stored preference is itself unknown, the operating system line ending
		// is used.
		assert false;
		return fromPreferences();
	}

	/**
	 * Returns the line ending selected in preferences.
	 *
	 * @see PrefKey#T_LINE_ENDING
	 */
	public static String fromPreferences() {
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		String name = prefs.getString( PrefKey.T_LINE_ENDING.toString() );
		if( !Arrays.asList( endingNames() ).contains( name ) ) {
			return Const.LINE_ENDING;
		}
		return fromName( name );
	}

	/**
	 * Operating system line ending name.
	 */
	public static final String OS_ENDING_NAME = nameFromEnding( Const.LINE_ENDING );

	/**
	 * Inverse of fromName; any string other than the three endings, including null, throws
	 * IllegalArgumentException.
	 */
	public static String nameFromEnding( String ending ) {
		if( UNIX_ENDING.equals( ending ) ) {
			return UNIX_ENDING_NAME;
		}
		if( WINDOWS_ENDING.equals( ending ) ) {
			return WINDOWS_ENDING_NAME;
		}
		if( MACOS9_ENDING.equals( ending ) ) {
			return MACOS9_ENDING_NAME;
		}

		throw new IllegalArgumentException( "ending" );
	}

// -- privates
	private static final String
			UNIX_ENDING_NAME = "Unix",
			WINDOWS_ENDING_NAME = "Windows",
			MACOS9_ENDING_NAME = "Mac OS 9";
}
