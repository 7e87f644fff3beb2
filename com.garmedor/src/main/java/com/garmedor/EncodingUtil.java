package com.garmedor;

import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.io.BomHeader;
import com.norvabex.io.TextEncoding;
import com.norvabex.util.OS;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.turbine.services.mimetype.util.CharSetMap;
import org.eclipse.jface.preference.IPreferenceStore;

public final class EncodingUtil {

  /**
   * On OS X the default is always UTF-8. Elsewhere it comes from the file.encoding system
   * property, and Charset.forName throws when that class loads if the name is not supported.
   */
  public static final Charset DEFAULT_ENCODING = Charset.forName(OS.OSX ? "UTF-8" : System.getProperty("file.encoding"));

  /**
   * These three fields form a static cache with no synchronization. They are filled only after a
   * successful locale lookup.
   */
  private static String encoding;
  private static final CharSetMap locale2Encoding = new CharSetMap() {
    @Override
    public String getCharSet(String language) {
      // Turbine answers its own default for an unmapped language; that default counts as no mapping.
      final String cs = super.getCharSet(language);
      if (!CharSetMap.DEFAULT_CHARSET.equals(cs)) {
        return cs;
      }
      // An empty default means that a locale with no mapping produces "", which getEncoding(prefs)
      // treats as no match.
      return "";
    }
  };

  private static String strLocale;
  private static boolean useLocale;

  public static String[] getCharsets() {
    SortedMap<String, Charset> map = Charset.availableCharsets();

    SortedSet<String> charsets = new TreeSet<String>(map.keySet());
    // Strip out the charsets with BOM suffix
    Iterator<String> it = charsets.iterator();
    while (it.hasNext()) {
      String charset = it.next();
      // Charset names that contain "-BOM" are dropped, and the BOM variants are added back from
      // BomHeader.getUiCharsets().
      if (charset.contains("-BOM")) {
        it.remove();
      }
    }
    // Add UTF with a BOM header
    charsets.addAll(BomHeader.getUiCharsets());

    return charsets.toArray(new String[charsets.size()]);
  }

  /**
   * Gets the string encoding to use.
   *
   * @param prefs
   *          current preference values
   * @return the encoding to use.
   */
  public static String getEncoding(IPreferenceStore prefs) {
    // The cached encoding is used only while both the use-locale flag and the locale string match
    // the current preferences.
    if (encoding != null && prefs != null &&
      useLocale == prefs.getBoolean(PrefKey.T_USE_LOCALE.toString()) &&
      ObjectUtil.areEqual(strLocale, prefs.getString(PrefKey.T_ENCODING_LOCALE.toString()))) {
      return encoding;
    }
    if (prefs != null && prefs.getBoolean(PrefKey.T_USE_LOCALE.toString())) {
      Locale locale = LocaleUtil.getLocale(prefs);
      // A null locale, or a locale with no charset mapping, falls through to the default encoding
      // and leaves the cache unchanged.
      String charset = locale != null ? getEncoding(locale) : null;
      if (!StringUtil.isEmpty(charset)) {
        useLocale = true;
        strLocale = prefs.getString(PrefKey.T_ENCODING_LOCALE.toString());
        encoding = charset;
        return charset;
      }
    }
    // When the default is returned, the cache is not updated, so the earlier locale value stays in
    // place.
    return DEFAULT_ENCODING.name();
  }

  /**
   * Gets the canonical string encoding to use for the specified locale.
   *
   * @param language
   *          the locale to lookup
   * @return the canonical type name
   */
  public static String getEncoding(Locale language) {
    return locale2Encoding.getCharSet(language);
  }

  /**
   * Gets the text encoding to use.
   *
   * @param prefs
   *          current preference values
   * @return the encoding to use.
   */
  public static TextEncoding getTextEncoding(IPreferenceStore prefs) {
    String charset = getEncoding(prefs);
    return TextEncoding.fromCharset(charset);
  }

  private EncodingUtil() {
    // Suppress constructor
  }

}
