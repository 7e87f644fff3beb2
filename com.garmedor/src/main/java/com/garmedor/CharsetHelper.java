/*
 * Resolves the text charset name from preferences: the locale-mapped charset when locale use is on
 * and the map yields one, otherwise the workspace encoding. It also lists the available charsets
 * and reads the JVM default.
 */
package com.garmedor;

import com.norvabex.ObjectHelper;
import com.norvabex.StringHelper;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

import org.apache.turbine.services.mimetype.util.CharSetMap;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

public final class CharsetHelper {
	/**
	 * Overrides the map's default with an empty string, which getCharset(IPreferenceStore) treats
	 * as no locale charset.
	 */
	private static final CharSetMap charSetMap = new CharSetMap() {
		public String getDefaultCharSet() {
			return "";
		}
	};
	private static String cachedCharset;
	private static String cachedEncoding;
	private static boolean cachedUseLocale;

	public static String getCharset(IPreferenceStore prefs) {
		String charset;
		// The cache is reused only while both preference values match those stored with it; it is
		// written only on the locale path, so the workspace fallback is read again on each call.
		if (cachedCharset == null
				|| cachedUseLocale != prefs.getBoolean(PrefKey.T_USE_LOCALE.toString())
				|| !ObjectHelper.equals(cachedEncoding, prefs.getString(PrefKey.T_ENCODING_LOCALE.toString()))) {
			if (prefs.getBoolean(PrefKey.T_USE_LOCALE.toString())
					&& !StringHelper.isEmpty(charset = getCharset(LocaleHelper.getLocale(prefs)))) {
				cachedUseLocale = true;
				cachedEncoding = prefs.getString(PrefKey.T_ENCODING_LOCALE.toString());
				cachedCharset = charset;
			} else {
				charset = ResourcesPlugin.getEncoding();
			}
		} else {
			charset = cachedCharset;
		}
		return charset;
	}

	public static String getCharset(Locale locale) {
		return charSetMap.getCharSet(locale);
	}

	public static String[] getCharsets() {
		Map<String, Charset> charsets = Charset.availableCharsets();
		return charsets.keySet().toArray(new String[charsets.size()]);
	}

	public static Charset getDefaultCharset() {
		return Charset.forName(System.getProperty("file.encoding"));
	}

	private CharsetHelper() {
	}
}
