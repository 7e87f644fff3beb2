package com.norvabex.util;

/**
 * Constants of this class are used in the property listeners.
 *
 */
public final class PropConst {
	
	/**
	 * Holds constants only, so it is never instantiated.
	 */
	private PropConst() {}
	
	/** The name of the element changed. */
	public static final String NAME = "NAME";
	/** The content of the element changed. */
	public static final String CONTENT = "CONTENT";
	/** Storage type changed. */
	public static final String STORAGE = "STORAGE";
	/** Read-only flag changed. */
	public static final String READ_ONLY = "READ_ONLY";
	/** Dirty flag changed. */
	public static final String DIRTY = "DIRTY";
	/** URI info changed. */
	public static final String URI_INFO = "URI_INFO";
	/** Image changed. */
	public static final String IMAGE = "IMAGE";
}
