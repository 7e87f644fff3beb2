package com.norvabex.io;

import com.norvabex.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * Helper class for URI handling with extras for composite VFS schemes, e.g. the zip:
 * and jar: schemes.
 */
public final class UriHelper {

	/** Unsafe characters in URIs. */
	private static final String[]
		unsafeChars = { " ", "!", "<", ">", "#", "%", "{", "}", "|", "\\", "^", "~", "[", "]",
				"'", ";", "/", "?", ":", "@", "=", "&", "$" };

	/** Escaped hex codes for the unsafe characters, in the same order. */
	private static final String[]
		escapedHexCodes = {"20", "21", "3C", "3E", "23", "25", "7B", "7D", "7C", "5C", "5E",
				"7E", "5B", "5D", "27", "3B", "2F", "3F", "3A", "40", "3D", "26", "24" };

	/** Escaped hex codes to search for in strings. */
	private static List escapedHexCodeList;

	static {
		// init
		UriHelper.escapedHexCodeList = new ArrayList();

		// The list mirrors escapedHexCodes so that contains() can test a two-character substring
		// directly.
		for (int i = 0; i < UriHelper.escapedHexCodes.length; i++) {
			UriHelper.escapedHexCodeList.add(UriHelper.escapedHexCodes[i]);
		}
	}

	/**
	 * Builds a URI string for display. User info is left out; composite URIs are
	 * handled part by part.
	 *
	 * @param uri the URI string.
	 * @param forceEscape <code>true</code> if the URI is to be treated as escaped; otherwise
	 *        this is decided by <code>isEscaped()</code>.
	 * @return the URI for display, or the given URI if it could not be parsed.
	 */
	public static String getDisplayUri(final String uri, final boolean forceEscape) {
		boolean _forceEscape;

		// A false flag does not force unescaped handling; the string is then tested for a known
		// escape sequence.
		if (!forceEscape) {
			_forceEscape = UriHelper.isEscaped(uri);
		}
		else {
			_forceEscape = forceEscape;
		}

		try {
			final URI _uri = new URI(uri, _forceEscape);
			final String scheme = _uri.getScheme();

			// Composite support; just get the composite's (outside) scheme
			if (scheme != null && VfsHelper.isCompositeScheme(uri)) {
				final int startIndex = scheme.length() + 1;

				if (startIndex < uri.length()) {
					final StringBuffer result = new StringBuffer();

					// Add the composite prefix
					result.append(uri.substring(0, startIndex));

					// Work on the composite: A recursive call might be made
					result.append(UriHelper.getDisplayUri(uri.substring(startIndex),
						_forceEscape));

					return result.toString();
				}
			}

			return UriHelper.rebuildUri(uri, _uri);
		} catch(final URIException e) {
			e.printStackTrace();
		}

		// On a parse failure the stack trace is printed and the input is returned unchanged.
		return uri;
	}

	/*
	 * Rebuilds a URI that has user info, leaving the user info out. Other URIs are
	 * returned unchanged.
	 */
	private static String rebuildUri(final String unescapedUri, final URI uri)
		throws URIException {
		// Opaque URIs and URIs without user info are returned exactly as given, not re-serialized.
		if (uri.isOpaquePart() || !uri.hasUserinfo()) {
			return unescapedUri;
		}

		final StringBuffer result = new StringBuffer();

		final String scheme = uri.getScheme();

		if (scheme != null) {
			result.append(scheme);
			result.append(':');
		}

		result.append("//");

		// Actual host
		result.append(uri.getHost());

		// Append the port, if any
		final int port = uri.getPort();

		if (-1 != port) {
			result.append(':');
			result.append(port);
		}

		// Append the rest
		result.append(uri.getPathQuery());

		if (uri.hasFragment()) {
			result.append('#');
			result.append(uri.getFragment());
		}

		return result.toString();
	}

	/**
	 * Escapes unsafe URI characters in the given string.
	 *
	 * @param string the string to escape.
	 * @return the escaped string, or the given string if it is empty or already escaped.
	 */
	public static String escapeUriComponent(final String string) {
		return UriHelper.escapeUriComponent(string, "");
	}

	/**
	 * Escapes unsafe URI characters in the given string.
	 *
	 * @param string the string to escape.
	 * @param reserved an unsafe character that is left unescaped; empty to escape all.
	 * @return the escaped string, or the given string if it is empty or already escaped.
	 */
	public static String escapeUriComponent(final String string, final String reserved) {
		String uriString = string;
		String evictedSequence;

		if (!StringHelper.isEmpty(uriString)) {
			if (!UriHelper.isEscaped(uriString)) {
				final StringBuilder escaped = new StringBuilder(uriString);

				// Scan for sequences
				for (int offset,
						i = 0,
						length = UriHelper.unsafeChars.length;
						i < length;
						i++) {
					offset = 0;
					uriString = UriHelper.unsafeChars[i];

					// Reserved is safe if it is not empty and matches the parameter
					if (!StringHelper.isEmpty(reserved) && uriString.equals(reserved)) {
						continue;
					}

					while ((offset = escaped.indexOf(uriString, offset)) != -1) {
						// Leave a '%' near the end or one that starts a known escape sequence
						if (uriString.equals("%")) {
							// A '%' in the last two positions is left alone, as it cannot start a
							// complete escape.
							if (offset > escaped.length() - 3
									|| UriHelper.escapedHexCodeList.contains(
										escaped.substring(offset + 1, offset + 3))
									) {
								// A known escape is skipped over so the '%' is not escaped a
								// second time.
								offset++;
								continue;
							}
						}

						// One character is replaced by three, e.g. " " becomes "%20", so the
						// search restarts three places on.
						evictedSequence = '%' + UriHelper.escapedHexCodes[i];
						escaped.replace(offset, offset + 1, evictedSequence);
						offset += 3;
					}
				}

				// Retrieve
				uriString = escaped.toString();
			}
		}

		return uriString;
	}

	/**
	 * Returns <code>true</code> if the first <b>%</b> in the string starts one of the
	 * known escape sequences.
	 *
	 * @param uri the URI in a String representation.
	 * @return <code>true</code> if the first <b>%</b> is followed by a known escaped hex
	 * code.
	 */
	public static boolean isEscaped(final String uri) {
		boolean foundMatch = false;

		final int idx = uri.indexOf('%');

		// Requiring idx <= length - 3 ensures two characters follow the '%', so "a%20" counts
		// as escaped.
		if (idx > -1 && idx <= uri.length() - 3) {
			// Only the first '%' is checked; a later valid escape does not count if the first one
			// is bare.
			final String uriFrag = uri.substring(idx + 1, idx + 3);

			for (int i = 0; i < UriHelper.escapedHexCodes.length; i++) {
				// Case is ignored here, so "%3c" counts as escaped although escapeUriComponent
				// itself only recognizes upper case.
				if (uriFrag.equalsIgnoreCase(UriHelper.escapedHexCodes[i])) {
					foundMatch = true;
					break;
				}
			}
		}

		return foundMatch;
	}

	/**
	 * Not to be instantiated.
	 */
	private UriHelper() {
		super();
	}
}
