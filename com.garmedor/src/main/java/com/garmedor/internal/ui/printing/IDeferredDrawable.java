/*
 * Declares a single callback that draws using a supplied SWT GC and Device.
 */
package com.garmedor.internal.ui.printing;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

public interface IDeferredDrawable {

	public void draw(final GC gc, final Device device);
}
