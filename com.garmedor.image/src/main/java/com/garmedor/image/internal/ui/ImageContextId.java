/*
 * Builds help context IDs by prefixing each name with the plugin ID and a dot. The class holds
 * only these constants and has a private constructor, so it cannot be instantiated.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.ImagePlugin;

/**
 * Context IDs for the image plugin.
 */
public final class ImageContextId {
	//======================================================================
	// Static
	//======================================================================
	private static final String _PREFIX = ImagePlugin.getPluginId() + ".";
	
	/**
	 * Returned by ImageContentArea.getHelpContextId as the help context of the comparison view's
	 * content area.
	 */
	public static final String IMAGE_COMPARISON_WINDOW = _PREFIX + "image_comparison_window_context";
	public static final String IMAGE_PREF_PAGE = _PREFIX + "prpg_image_context";
	
	//======================================================================
	// Constructors
	//======================================================================
	/**
	 * Not instantiable.
	 */
	private ImageContextId() {
		// nothing
	}

}
