/*
 * Re-exposes the OS flags and resource suffix under older names, each alias reading straight from
 * the inherited OS member.
 */
package com.norvabex.util;

/**
 * The earlier names of the {@link OS} members.
 */
public final class OSHelper extends OS {

	public static final boolean IS_MACOSX = OSX;
	public static final boolean IS_COCOA = COCOA;
	public static final boolean IS_CARBON = CARBON;
	public static final boolean IS_GTK = GTK;
	public static final boolean IS_WIN32 = WIN;

	private OSHelper() {
	}

	/**
	 * Delegates, so it returns the same "win32", "macosx" or "linux" suffix as OS.
	 */
	public static String getResourceSuffix() {
		return resourceSuffix();
	}
}
