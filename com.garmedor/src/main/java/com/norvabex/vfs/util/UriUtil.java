package com.norvabex.vfs.util;

import com.norvabex.StringUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility for working with {@code URIs}.
 * 
 */
public final class UriUtil {
  private static final Logger LOG = LoggerFactory.getLogger(UriUtil.class);

  /**
   * ESCAPE_CHARS and ESCAPE_CODES are parallel arrays and must stay the same length and in the
   * same order, because the index into one selects the code in the other.
   */
  private static final String[] ESCAPE_CHARS = new String[] {
    " ", "!", "<", ">", "#", "%", "{", "}", "|", "\\", "^", "~", "[", "]", "'", ";", "/", "?",
    ":", "@", "=", "&", "$" };

  private static final String[] ESCAPE_CODES = new String[] {
    "20", "21", "3C", "3E", "23", "25", "7B", "7D", "7C", "5C", "5E", "7E", "5B", "5D", "27",
    "3B", "2F", "3F", "3A", "40", "3D", "26", "24" };

  /**
   * Copy of ESCAPE_CODES used for the contains() lookup in escapeUriComponent; it is filled once
   * when the class loads.
   */
  private static List<String> escCodes = new ArrayList<>();
  static {
    for (int codeIx = 0; codeIx < ESCAPE_CODES.length; codeIx++) {
      escCodes.add(ESCAPE_CODES[codeIx]);
    }
  }

  /**
   * Construct a key used to store some information about the given URI in the Java preference store.
   * The key has the form {@code username@hostname-keyName}, where {@code hostname} is the hostname
   * component of the URI. If the hostname component is {@code null} or the URI can't be parsed, the
   * entire {@code strUri} parameter will be used instead. If {@code username} is empty, then there
   * will be a leading {@code @} in the preference key.
   * 
   * @param strUri the URI to encode in the preference key name
   * @param keyName the name of the value in the preference key name
   * @param username the username to embed in the preference key name
   * @return the key
   * @see Checker#notEmpty(String, String)
   */
  public static String constructPrefKey(final String strUri, final String keyName,
    final String username) {

    Checker.notEmpty(strUri, "strUri");
    Checker.notEmpty(keyName, "keyName");
    Checker.notNull(username, "username");

    String hostname = null;
    try {
      // constructUri repeats the empty check already done above.
      URI uri = constructUri(strUri);
      hostname = uri.getHost();

      if (hostname == null) {
        LOG.warn("No host in URI: " + strUri);
      }
    }
    catch (URISyntaxException ex) {
      LOG.error("Couldn't construct pref key for " + keyName, ex);
    }

    // Also covers a parse failure, where hostname stays null, so a key is always returned.
    if (hostname == null) {
      // no usable host, so fall back to the entire URI string
      hostname = strUri;
    }

    final String prefKey = username + "@" + hostname + "-" + keyName;

    if (LOG.isDebugEnabled()) {
      LOG.debug("Construct PrefKey " + prefKey + " from uri=" + strUri + ", username=" + username
        + ", key=" + keyName);
    }

    return prefKey;
  }

  /**
   * Construct a key used to store a particular SSH passphrase in the Java preference store. The key
   * has the form {@code username@hostname-passphrase}. If the hostname component is {@code null},
   * the entire {@code strUri} parameter will be used instead. If {@code username} is empty, then
   * there will be a leading {@code @} in the preference key.
   * 
   * @param strUri the URI to encode in the preference key name
   * @param username the username to embed in the preference key name
   * @return the key
   * @see #constructPrefKey(String, String, String)
   */
  public static String constructSshPassphrasePrefKey(final String strUri, final String username) {
    return constructPrefKey(strUri, "passphrase", username);
  }

  /**
   * Construct a key used to store a particular URI password in the Java preference store. The key
   * has the form {@code username@hostname-password}. If the hostname component is {@code null},
   * the entire {@code strUri} parameter will be used instead. If {@code username} is empty, then
   * there will be a leading {@code @} in the preference key.
   * 
   * @param strUri the URI to encode in the preference key name
   * @param username the username to embed in the preference key name
   * @return the key
   * @see #constructPrefKey(String, String, String)
   */
  public static String constructUriPasswordPrefKey(final String strUri, final String username) {
    return constructPrefKey(strUri, "password", username);
  }

  /**
   * Construct a {@link URI} object from the given string. This is the same as calling
   * {@code new URI(strUri)}, after checking that {@code strUri} is not empty.
   * 
   * @param strUri the URI string
   * @return a {@link URI} object
   * @throws URISyntaxException if there's an error parsing the URI string
   * @see Checker#notEmpty(String, String)
   */
  public static final URI constructUri(final String strUri) throws URISyntaxException {
    Checker.notEmpty(strUri, "strUri");

    URI uri = new URI(strUri);

    return uri;
  }

  /**
   * Escape any problem characters in a URI component (e.g. spaces, brackets, etc.).
   * 
   * @param component the URI component. If it's {@code null}, it's simply returned.
   * @return the escaped URI component, or the original string
   */
  public static String escapeUriComponent(final String component) {
    return escapeUriComponent(component, "");
  }

  /**
   * Escape any problem characters in a URI component (e.g. spaces, brackets, etc.).
   * 
   * @param component the URI component. If it's {@code null}, it's simply returned.
   * @param exclude an escape character to explicitly exclude from consideration.
   * @return the escaped URI component, or the original string
   */
  public static String escapeUriComponent(final String component, final String exclude) {
    // A string with any valid escape after its first "%" is returned unchanged, even if other
    // unsafe characters remain.
    if (StringUtil.isEmpty(component) || isEscaped(component)) {
      return component;
    }
    else {
      StringBuilder escaped = new StringBuilder(component);
      // Each character is processed in table order over the growing builder. "%" comes after " "
      // and "!", so the codes they add are seen as already escaped and not escaped again.
      for (int escapeIx = 0; escapeIx < ESCAPE_CHARS.length; escapeIx++) {
        String escChar = ESCAPE_CHARS[escapeIx];
        // Only an exact match with one entry of ESCAPE_CHARS is skipped; an empty exclude skips
        // nothing.
        if (StringUtil.isEmpty(exclude) || !ESCAPE_CHARS[escapeIx].equals(exclude)) {
          int charIx = 0;
          while ((charIx = escaped.indexOf(escChar, charIx)) != -1) {
            // A "%" is left alone when fewer than two characters follow it, or when the next two
            // characters are a known code (case-sensitive here, unlike isEscaped). Example: in
            // "a%20b" the "%" at index 1 is kept; in "ab%" it is kept because it sits at the end.
            if (escChar.equals("%") && (charIx > escaped.length() - 3
              || escCodes.contains(escaped.substring(charIx + 1, charIx + 3)))) {
              // Don't escape percent sign "%" if it's already escaped
              // i.e. in the form "%xy", or it's close to the end of the
              // string that escaping it can't result in an escape code
              charIx++;
              continue;
            }
            else {
              // Replacing one character with three shifts the rest right, so charIx moves past the
              // whole "%xy" to avoid rescanning its own output. Example: " " at index 2 becomes
              // "%20" at 2..4 and the search resumes at 5.
              escaped.replace(charIx, charIx + 1, "%" + ESCAPE_CODES[escapeIx]);
              charIx += 3;
            }
          }
        }
      }
      return escaped.toString();
    }
  }

  /**
   * Determine if a URI string is escaped by looking for escape sequences. Only the first {@code %}
   * character is considered: if there are at least two characters after it and the two
   * characters following it match one of the known escape codes (ignoring case), the string is
   * considered escaped.
   * 
   * @param uri the URI to check
   * @return boolean
   */
  public static boolean isEscaped(String uri) {
    if (uri == null) {
      throw new NullPointerException("uri");
    }

    boolean escaped = false;
    // Only the first "%" is checked; later sequences are never looked at.
    int percentIx = uri.indexOf('%');
    // The "%" must have at least two characters after it, so "a%20" counts as escaped while
    // "a%2" does not.
    if (percentIx > -1 && percentIx <= uri.length() - 3) {
      String twoChars = uri.substring(percentIx + 1, percentIx + 3);
      for (int escapeIx = 0; escapeIx < ESCAPE_CODES.length; escapeIx++) {
        if (twoChars.equalsIgnoreCase(ESCAPE_CODES[escapeIx])) {
          escaped = true;
          break;
        }
      }
    }

    return escaped;
  }

  /**
   * Private constructor.
   */
  private UriUtil() {
    // static class
  }
}
