/*
 * Carries the drawing values an overlay provider needs: role, scroll origin, client and clipping
 * rectangles, display and largest sizes, scale and alpha support. The only derived value is the
 * part of the displayed image that lies inside the client rectangle.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.Scale;
import com.garmedor.script.Role;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Drawing context passed to an overlay provider.
 * 
 */
public final class ImageOverlayContext {
	public final Role role;
	public final Point origin;
	public final Rectangle clientRect;
	public final Rectangle clippingRect;
	public final Dimension displaySize;
	public final Dimension largestSize;
	public final Scale scale;
	public final boolean canAlpha;

	/**
	 * Package-private, so only this package builds contexts; each argument is stored as the given
	 * reference, without copying.
	 */
	ImageOverlayContext(final Role role, final Point origin, final Rectangle clientRect,
			final Rectangle clippingRect,
			final Dimension displaySize, final Dimension largestSize, final Scale scale,
			final boolean canAlpha) {
		this.role = role;
		this.origin = origin;
		this.clientRect = clientRect;
		this.clippingRect = clippingRect;
		this.displaySize = displaySize;
		this.largestSize = largestSize;
		this.scale = scale;
		this.canAlpha = canAlpha;
	}
	
	/**
	 * Returns the rectangle that shows the image, contained by the client
	 * rectangle.
	 * @return Image.
	 */
	public Rectangle visibleImageRect() {
		// A zero or negative display width or height yields an empty rectangle at 0,0 instead of
		// an intersection.
		if ((displaySize.width > 0) && (displaySize.height > 0)) {
			Rectangle rcImage = new Rectangle(
					origin.x, origin.y, displaySize.width,
					displaySize.height);
			// Example: origin (-50,-20), display size 300x200 and client (0,0,200,100) give the
			// image rect (-50,-20,300,200), whose intersection is (0,0,200,100); with no overlap,
			// AWT returns a negative width or height.
			return rcImage.intersection(clientRect);
		}
		
		return new Rectangle(0, 0, 0, 0);
	}
}
