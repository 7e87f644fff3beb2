package com.garmedor.license.v3;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.eclipse.swt.program.Program;

/**
 * URL construction for the identity-carrying purchase link: the key travels in the URL's
 * FRAGMENT — never the query string.
 */
public final class V3UpgradeLinks {
	public static final String UPGRADE_PAGE = "https://www.app-vendor.example/purchase/upgrade";

	/** The download page, deep-linked to its version 2 section. */
	public static final String GARMEDOR_2_DOWNLOAD =
			"https://www.app-vendor.example/download#edition-2";

	/**
	 * The field is volatile so a launcher swapped by a test is seen by the thread that calls
	 * open().
	 */
	private static volatile java.util.function.Consumer<String> launcher = Program::launch;

	private V3UpgradeLinks() {
	}

	/**
	 * Builds the upgrade-offer URL. Both parameters ride the FRAGMENT (never the query): the
	 * license key and the install id. Pure function; a null or empty value contributes no
	 * parameter.
	 *
	 * @param key        the user's v2 license key, or null
	 * @param installId  this install's v3 install id, or null
	 * @return the upgrade page URL, fragment-carried when any parameter is present
	 */
	public static String upgradeOffer(String key, String installId) {
		StringBuilder fragment = new StringBuilder();
		append(fragment, "key", key);
		append(fragment, "install", installId);
		// With no parameters the plain page is returned, with no dangling "#".
		return fragment.length() == 0 ? UPGRADE_PAGE : UPGRADE_PAGE + "#" + fragment;
	}

	private static void append(StringBuilder fragment, String name, String value) {
		if (value == null || value.isEmpty()) return;
		if (fragment.length() > 0) fragment.append('&');
		// URLEncoder encodes a space as "+", which is query-form syntax; replacing it with %20
		// keeps the value percent-encoded inside the fragment.
		fragment.append(name).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
	}

	/** Opens {@code url} in the system browser (test seam swaps the launcher). */
	public static void open(String url) {
		launcher.accept(url);
	}

	public static void setLauncherForTesting(java.util.function.Consumer<String> replacement) {
		// Passing null restores the real browser launcher, so tests can reset the seam.
		launcher = replacement == null ? Program::launch : replacement;
	}
}
