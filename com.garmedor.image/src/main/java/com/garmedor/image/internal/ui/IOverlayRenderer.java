/*
 * Contract for drawing an overlay onto an SWT GC using view context.
 */
package com.garmedor.image.internal.ui;

import org.eclipse.swt.graphics.GC;

public interface IOverlayRenderer {

	void paint(ImageOverlayContext context, GC gc);

}
