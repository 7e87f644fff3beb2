/*
 * Busy indicator with a busy flag, a BUSY constant, a frame-change callback and inherited property
 * change notification.
 */
package com.garmedor.ui;

import com.norvabex.eclipse.util.IPropertyChangeNotifier;

import org.eclipse.swt.graphics.Image;

public interface IThrobber extends IPropertyChangeNotifier
{
	public static final String BUSY= "BUSY";

	public void setBusy(boolean isBusy);

	boolean isBusy();

	void currentFrameChanged(Image frame);
}
