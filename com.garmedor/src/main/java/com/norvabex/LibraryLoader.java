package com.norvabex;

/**
 * Holds the handler the program sets for a native library that fails to load. This build and
 * Linux have no native library, so the handler is kept and never called.
 */
public final class LibraryLoader {

	private static volatile Runnable loadFailureHandler;

	private LibraryLoader() {
	}

	public static void setLoadFailureHandler(Runnable handler) {
		loadFailureHandler = handler;
	}
}
