package com.norvabex.util;

import java.util.Locale;

/**
 * The operating system and window system the program runs on, read from the JVM and SWT.
 */
public class OS {

	private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	public static final boolean WIN = NAME.startsWith("windows");
	public static final boolean OSX = NAME.startsWith("mac");
	public static final boolean LINUX = NAME.startsWith("linux");

	private static final String WS = windowSystem();

	public static final boolean COCOA = "cocoa".equals(WS);
	public static final boolean CARBON = "carbon".equals(WS);
	public static final boolean GTK = "gtk".equals(WS);

	protected OS() {
	}

	/**
	 * The suffix of OS-specific resource keys and file names: "win32", "macosx" or "linux", as the
	 * platform names the operating systems.
	 */
	public static String resourceSuffix() {
		return WIN ? "win32" : OSX ? "macosx" : "linux";
	}

	private static String windowSystem() {
		try {
			return org.eclipse.swt.SWT.getPlatform();
		} catch (LinkageError ex) {
			return WIN ? "win32" : OSX ? "cocoa" : "gtk";
		}
	}
}
