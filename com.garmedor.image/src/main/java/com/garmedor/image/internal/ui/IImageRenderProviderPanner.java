package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.Scale;
import com.garmedor.script.Role;

import java.awt.Rectangle;

/**
 * Render provider of a panner, which also knows the main view it pans.
 */
interface IImageRenderProviderPanner extends IImageRenderProvider {

	/** Scale from main view coordinates to panner coordinates. */
	Scale getRelativeScale(Role role);

	/** The part of the image visible in the main view, in panner coordinates. */
	Rectangle getVisibleRect(Role role);
}
