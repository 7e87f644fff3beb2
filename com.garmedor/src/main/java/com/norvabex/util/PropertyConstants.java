package com.norvabex.util;

/**
 * Property keys.
 */
public final class PropertyConstants {

	/** Prevent instances to be created. */
	private PropertyConstants() {

		//do nothing
	}

	/** Property key for the content. */
	public static final String CONTENT= "CONTENT";

	/** Property key for the dirty state. */
	public static final String DIRTY= "DIRTY";

	/** Property key for the document. */
	public static final String DOCUMENT= "DOCUMENT";

	/** Property key for the image. */
	public static final String IMAGE= "IMAGE";

	/** Property key for the name. */
	public static final String NAME= "NAME";

	/** Property key for the read only state. */
	public static final String READ_ONLY= "READ_ONLY";

	/** Property key for the resource io parameter. */
	public static final String RESOURCE_IO_PARAM= "RESOURCE_IO_PARAM";

	/** Property key for the storage. */
	public static final String STORAGE= "STORAGE";
}
