package com.garmedor;

import com.norvabex.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;

public final class LocaleHelper {
	/**
	 * Returns the JVM default locale.
	 * @return The default locale.
	 */
	public static Locale getDefaultLocale() {
		return Locale.getDefault();
	}
	
	
	/**
	 * Returns the locale given by the default value of the locale preference.
	 * @param store The preferences.
	 * @return The default preferred locale.
	 */
	public static Locale getDefaultLocale(IPreferenceStore store) {
		// The store argument is not read; the result depends only on the preference's default
		// value.
		return getLocale(PrefKey.T_ENCODING_LOCALE.defaultValue());
	}
	
	
	/**
	 * Returns the sorted user display string of all supported locales.
	 * @return The user display string of all {@link Locale}s.
	 * @see #getLocaleFromDisplayLocale(String)
	 * @see Locale#getAvailableLocales()
	 * @see Locale#getDisplayName()
	 */
	public static String[] getDisplayLocales() {
		// Each call also refills dispLocToLoc, so getLocaleFromDisplayLocale only resolves names
		// after this has run once.
		final Locale[] list = Locale.getAvailableLocales();
		final String[] r = new String[list.length];
		String dispLoc;
		int idx = 0;
		for (Locale loc : list) {
			dispLoc = loc.getDisplayName();
			final Locale prev = dispLocToLoc.get(dispLoc);
			if (prev != null && !prev.equals(loc))
				dispLoc += " (" + loc + ")";
			r[idx++] = dispLoc;
			// Display names that repeat are told apart by the locale code.
			dispLocToLoc.put(dispLoc, loc);
		}
		Arrays.sort(r);
		return r;
	}
	
	
	/**
	 * Returns the preferred locale.
	 * @param store The preferences.
	 * @return The preferred locale.
	 */
	public static Locale getLocale(IPreferenceStore store) {
		return getLocale(store.getString(PrefKey.T_ENCODING_LOCALE.toString()));
	}
	
	
	/**
	 * Returns the specified locale by String.  The format is:
	 * <pre>language_IMPLEMENTATION[_CUSTOMIZATION]</pre>
	 * where:
	 * <dl>
	 *     <dt>language</dt>
	 *     <dd>A language ISO 639 2 Letter Code.</dd>
	 *     <dt>IMPLEMENTATION</dt>
	 *     <dd>A country ISO 3166 Code</dd>
	 *     <dt>CUSTOMIZATION</dt>
	 *     <dd>An operating system dependent custom variant.</dd>
	 * </dl>
	 * @param locale
	 * @return A correct {@link Locale} when the string is not empty, otherwise the default locale.
	 */
	public static synchronized Locale getLocale(String locale) {
		if (!StringUtil.isEmpty(locale)) {
			// The last parsed locale is cached, so parsing the same string again returns the same
			// instance.
			if (LocaleHelper.locale != null && LocaleHelper.locale.toString().equals(locale))
				return LocaleHelper.locale;
			// For example "de_CH_POSIX_x" gives language "de", country "CH" and variant "POSIX_x".
			final String[] s = locale.split("_");
			if (s.length > 0) {
				// At least a language was specified.
				final String language = s[0];
				if (s.length == 1)
					LocaleHelper.locale = new Locale(language);
				else {
					final String country = s[1];
					if (s.length == 2)
						LocaleHelper.locale = new Locale(language, country);
					else {
						// Concatenate remaining parts.
						final String variant = StringUtil.join(s, 2, s.length, "_");
						LocaleHelper.locale = new Locale(language, country, variant);
					}
				}
				return LocaleHelper.locale;
			}
		}
		// An empty or null string yields the JVM default and leaves the cache untouched.
		return getDefaultLocale();
	}
	
	
	/**
	 * @param displayLocale One of the available locales.
	 * @return Its corresponding {@link Locale} object.
	 * @see #getDisplayLocales()
	 */
	public static Locale getLocaleFromDisplayLocale(String displayLocale) {
		// Returns null for names not produced by getDisplayLocales.
		return dispLocToLoc.get(displayLocale);
	}
	
	
	/**
	 * Sets the preferred locale.
	 * @param store The preferences.
	 * @param lang A language.
	 */
	public static synchronized void setLanguage(IPreferenceStore store, Locale lang) {
		store.setValue(
				PrefKey.T_ENCODING_LOCALE.toString(),
				lang == null ? "" : lang.toString());
		// A null lang stores "" and clears the cache, so the next lookup reparses.
		locale = lang;
	}
	
	
	private static Locale locale;
	
	
	private static HashMap<String, Locale> dispLocToLoc = new HashMap<String, Locale>();
	
	
	private LocaleHelper() {
		// Not instantiable
	}
}
