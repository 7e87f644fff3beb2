package com.norvabex.io;

import com.norvabex.StringUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to manage URI strings. Currently focused on password management.
 */
public final class UriUtil {

    // static fields -----------------------------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(UriUtil.class.getName());

    /**
     * Each character lines up by index with its hex code in ESCAPE_CODES; both arrays must keep
     * the same order and length.
     */
    private static final String[] ESCAPE_CHARS =
        new String[] { " ", "!", "<", ">", "#", "%", "{", "}", "|", "\\", "^", "~", "[", "]",
                       "'", ";", "/", "?", ":", "@", "=", "&", "$" };

    private static final String[] ESCAPE_CODES =
        new String[] { "20", "21", "3C", "3E", "23", "25", "7B", "7D", "7C", "5C", "5E", "7E",
                       "5B", "5D", "27", "3B", "2F", "3F", "3A", "40", "3D", "26", "24" };

    /**
     * List form of ESCAPE_CODES so contains can test a two-character code after a percent sign.
     */
    private static List<String> escCodes = new ArrayList<String>();

    static {
        for (int i = 0; i < ESCAPE_CODES.length; i++) {
            escCodes.add(ESCAPE_CODES[i]);
        } // for
    }

    // public static methods ---------------------------------------------------------------------

    public static String constructPrefKey(String uri, String type, String user) {
        // format: user@host-type
        String prefKey = "";
        try {
            // The commons-httpclient URI is told whether the text is already escaped; when it
            // finds no host, java.net.URI is tried.
            String uriHost = new URI(uri, isEscaped(uri)).getHost();
            if (uriHost == null) {
                try {
                    uriHost = new java.net.URI(uri).getHost();
                } catch (URISyntaxException e) {
                    LOG.error("Couldn't extract host for " + uri, e);
                }
            }
            // With no host found, "null" ends up in the key, e.g. "bob@null-password"; on a parse
            // failure the key is empty.
            prefKey = user + '@' + uriHost + '-' + type;
        } catch (URIException e) {
            LOG.error("Couldn't construct pref key for " + type, e);
        }
        return prefKey;
    }

    public static String constructSshPassphrasePrefKey(String uri, String user) {

        return constructPrefKey(uri, "passphrase", user);
    }

    /**
     * @param uri {@link String} to construct a preference key for
     * @param user {@link String} name of user
     * @return {@link String} identifier for the password of the given uri
     */
    public static String constructUriPasswordPrefKey(String uri, String user) {
        
        return constructPrefKey(uri, "password", user);
    }
    
    /**
     * Escapes a string.
     */
    public static String escapeUriComponent(String component) {
        
        return escapeUriComponent(component, "");
    }
    
    /**
     * Escapes a string, leaving out any escapes that match <code>exceptions</code>.
     */
    public static String escapeUriComponent(String component, String exceptions) {
        
        // Input that already holds one recognised escape is returned unchanged, even if other
        // characters in it are unescaped.
        if (StringUtil.isEmpty(component) || isEscaped(component)) {
            return component;
        }
        
        StringBuilder sb = new StringBuilder(component);
        for (int i = 0; i < ESCAPE_CHARS.length; i++) {
            String esc = ESCAPE_CHARS[i];
            if (!StringUtil.isEmpty(exceptions)) { 
                // exceptions is compared as one whole string, so only a single excepted character
                // works.
                if (ESCAPE_CHARS[i].equals(exceptions)) {
                    continue;
                }
            } // if
            int offset = 0;
            while ((offset = sb.indexOf(esc, offset)) != -1) {
                // A percent sign already starting a known code is left alone. The bound test skips
                // a percent sign in the last two positions, so "a%2" is not escaped.
                if (esc.equals("%") &&
                    (offset > sb.length() - 3 ||
                     escCodes.contains(sb.substring(offset + 1, offset + 3)))) {
                    offset++;
                    continue;
                }
                sb.replace(offset, offset + 1, '%' + ESCAPE_CODES[i]);
                // Jumps past the inserted "%XX" so its own percent sign is not examined again in
                // this pass.
                offset += 3;
            }
        }
        return sb.toString();
    }
    
    /**
     * Checks if a string contains any (conservative) URI character escapes.
     * @param uri {@link String} to examine
     * @return <code>true</code> if <code>uri</code> is escaped, else <code>false</code>
     */
    public static boolean isEscaped(String uri) {

        if (uri == null) {
            throw new NullPointerException("uri");
        }

        boolean escaped = false;
        // Only the first percent sign is examined; "%zz%20" reports false.
        int offset = uri.indexOf('%');
        // Needs at least two characters after the percent sign, so "a%2" at the very end reports
        // false.
        if (offset > -1 && (offset <= uri.length()-3)) {
            String code = uri.substring(offset + 1, offset + 3);
            for (int i = 0; i < ESCAPE_CODES.length; i++) {
                if (code.equalsIgnoreCase(ESCAPE_CODES[i])) {
                    escaped = true;
                    break;
                }
            }
        }
        return escaped;
    }

    /**
     * Extracts the password field if it exists in a URL.
     *
     * @param strUri {@link String} to parse
     * @return Password contained in <code>uri</code>
     */
    public static String passwordFromUri(String strUri) {

        if (strUri == null) {
            throw new NullPointerException("strUri");
        }

        String password = "";
        try {
            // A parse failure is printed and an empty password is returned.
            URI uri = new URI(strUri, isEscaped(strUri));
            String userInfo = uri.getEscapedUserinfo();
            password = userInfo == null ? "" : passwordFromUserInfo(userInfo);
        } catch (URIException e) {
            e.printStackTrace();
        }

        return password;
    }

    public static String passwordFromUserInfo(String userInfo) {

        if (userInfo == null) {
            throw new NullPointerException("userInfo");
        }

        int indexOf = StringUtil.makeSafe(userInfo).indexOf(':');
        if (indexOf != -1) {
            // Everything after the first colon is the password, so the password may itself contain
            // colons.
            return userInfo.substring(indexOf + 1, userInfo.length());
        }
        return "";
    }

    public static String usernameFromUserInfo(String userInfo) {

        if (userInfo == null) {
            throw new NullPointerException("userInfo");
        }

        int indexOf = StringUtil.makeSafe(userInfo).indexOf(':');
        if (indexOf != -1) {
            return userInfo.substring(0, indexOf);
        }
        // With no colon, the whole user info is the user name.
        return userInfo;
    }

    // constructors ------------------------------------------------------------------------------

    private UriUtil() { }

}
