package com.garmedor;

import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.util.OS;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

import org.apache.turbine.services.mimetype.util.CharSetMap;
import org.eclipse.jface.preference.IPreferenceStore;

public final class CharsetUtil {
	/**
	 * The default charset.
	 */
	public static final Charset DEFAULT_CHARSET =
			Charset.forName(OS.OSX ? "UTF-8" : System.getProperty("file.encoding"));
	
	
	private static String charset;
	
	
	/**
	 * Returns the preferred charset.
	 * @param store The preferences.
	 * @return A charset name like, say, UTF-8.
	*/
	public static String getCharset(IPreferenceStore store) {
		// The cached name is reused only while the locale switch and locale string in the store
		// still match the ones it was computed from.
		if (charset != null && store != null
				&& useLocale == store.getBoolean(PrefKey.T_USE_LOCALE.toString())
				&& ObjectUtil.areEqual(strLocale, store.getString(PrefKey.T_ENCODING_LOCALE.toString())))
			return charset;
		// When the store is null or the locale has no charset mapping, the default charset is
		// returned and the cache is left as it was.
		if (store != null && store.getBoolean(PrefKey.T_USE_LOCALE.toString())) {
			final String s = getCharset(LocaleHelper.getLocale(store));
			if (!StringUtil.isEmpty(s)) {
				useLocale = true;
				strLocale = store.getString(PrefKey.T_ENCODING_LOCALE.toString());
				charset = s;
				return s;
			}
		}
		return DEFAULT_CHARSET.name();
	}
	
	
	public static String getCharset(Locale locale) {
		return locale2Cs.getCharSet(locale);
	}
	
	
	public static String[] getCharsets() {
		final Map<String, Charset> m = Charset.availableCharsets();
		return m.keySet().toArray(new String[m.size()]);
	}
	
	
	/**
	 * Its default is the empty string, so getCharset(Locale) returns "" for an unmapped locale and
	 * the caller falls back to DEFAULT_CHARSET.
	 */
	private static final CharSetMap locale2Cs = new CharSetMap() {
		@Override
		public String getCharSet(Locale locale) {
			// Turbine answers its own default for an unmapped locale; that default counts as no mapping.
			final String cs = super.getCharSet(locale);
			if (!CharSetMap.DEFAULT_CHARSET.equals(cs)) {
				return cs;
			}
			// An empty string as the default indicates that there is no
			// mapping.
			return "";
		}
	};
	private static boolean useLocale;
	private static String strLocale;
	
	
	private CharsetUtil() {
		// Not instantiable
	}
}
