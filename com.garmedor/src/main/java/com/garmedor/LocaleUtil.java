package com.garmedor;

import com.norvabex.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Helper methods for dealing with locales.
 *
 */
public final class LocaleUtil {

	/**
	 * @return Sorted names of available locales as displayed in UI.
	 */
	public static String[] getDisplayLocaleNames() {
		// A copy is returned so callers cannot reorder or overwrite the shared sorted array.
		return DISPLAY_LOCALE_NAMES.clone();
	}

	/**
	 * @return Locale referenced by the stored preferences.
	 */
	public static Locale getLocale( IPreferenceStore prefs ) {
		String strLocale = prefs.getString( PrefKey.T_ENCODING_LOCALE.toString() );
		return getLocale( strLocale );
	}

	/**
	 * Returns the specified locale object.
	 */
	public static synchronized Locale getLocale( String strLocale ) {
		// Empty or null input yields null; applyLocaleFromPrefs then leaves the default locale
		// unchanged.
		if( !StringUtil.isEmpty( strLocale ) ) {
			// The last parsed locale is cached in a static field, so this method is synchronized
			// to keep the check and the reassignment below consistent across threads.
			if( locale != null && locale.toString().equals( strLocale ) ) {
				return locale;
			}

			// Splits a string such as "en_US_WIN_posix" into language, country and variant parts.
			String[] localeIds = strLocale.split( "_" );
			if( localeIds.length > 0 ) {
				String language = localeIds[0];
				if( localeIds.length == 1 ) {
					locale = new Locale( language );
				}
				else {
					String country = localeIds[1];
					if( localeIds.length == 2 ) {
						locale = new Locale( language, country );
					}
					else {
						// variant can contain multiple parts (separated by '_')
						// e.g. "WIN_posix"
						String variant = StringUtil.join( localeIds, 2, localeIds.length, "_" );
						locale = new Locale( language, country, variant );
					}
				}
				return locale;
			}
		}

		return null;
	}

	/**
	 * Returns the locale corresponding to the specified name as displayed in UI.
	 *
	 * @param dispLocale Name of the locale as it is displayed in UI.
	 *
	 * @see #getDisplayNameForLocale(Locale)
	 */
	public static Locale getLocaleFromDisplayName( String dispLocale ) {
		// Returns null for a name not built by the static initializer, including any name not
		// shown in the list.
		return dispLoc2Loc.get( dispLocale );
	}

	/**
	 * Returns the name of the specified locale as it is displayed in UI.
	 *
	 * @param loc Locale to retrieve the name for.
	 *
	 * @return Name of `loc` as displayed in UI.
	 */
	public static String getDisplayNameForLocale( Locale loc ) {
		if( loc == null ) {
			return null;
		}

		// Linear scan in insertion order; a locale without an entry falls back to its own display
		// name, which may not be a key of this map.
		for( Map.Entry<String, Locale> e : dispLoc2Loc.entrySet() ) {
			if( e.getValue().equals( loc ) ) {
				return e.getKey();
			}
		}
		return loc.getDisplayName();
	}

	/**
	 * Resets the default locale per preferences.
	 */
	public static void applyLocaleFromPrefs( IPreferenceStore prefs ) {
		Locale loc = getLocale( prefs );
		if( loc != null ) {
			Locale.setDefault( loc );
		}
	}

// -- privates

	private static Locale locale;

	/**
	 * Maps localized names of the locales, as displayed in UI, to actual locales.
	 * Repeated names get the language tag appended, so each entry is unique.
	 */
	private static final Map<String, Locale> dispLoc2Loc = new LinkedHashMap<>();
	static {
		// Display names are taken in the current default locale at class load, so a later
		// Locale.setDefault does not rename these entries.
		Locale[] locales = Locale.getAvailableLocales();
		Map<String, Integer> nameCount = new LinkedHashMap<>();
		for( Locale loc : locales ) {
			String name = loc.getDisplayName();
			int count = nameCount.getOrDefault( name, 0 );
			nameCount.put( name, count + 1 );
			// The first locale with a name keeps the plain name; later ones get a tag suffix, e.g.
			// a second "English" becomes "English [en-001]".
			if( count != 0 ) {
				name += " [" + loc.toLanguageTag() + "]";
			}
			dispLoc2Loc.put( name, loc );
		}
	}

	/**
	 * Declared after the static block that fills dispLoc2Loc; static initializers run in source
	 * order, so moving this above it would sort an empty map.
	 */
	private static final String[] DISPLAY_LOCALE_NAMES = initLocaleDispNames();

	private static String[] initLocaleDispNames() {
		List<String> names = new ArrayList<>( dispLoc2Loc.keySet() );
		Collections.sort( names );
		return names.toArray( new String[names.size()] );
	}

// -- Ctor

	private LocaleUtil() {}
}
