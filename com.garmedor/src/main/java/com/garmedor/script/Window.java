/*
 * Describes a window whose bounds and its full-screen, maximized, minimized and visible states can
 * each be read and set.
 */
package com.garmedor.script;

/**
 * Represents a program window or dialog.
 */
public interface Window {

	public Rectangle getBounds();

	public boolean isFullScreen();

	public boolean isMaximized();

	public boolean isMinimized();

	public boolean isVisible();

	public void setBounds(int x, int y, int width, int height);

	/**
	 * Unlike the int overload, this one declares NullPointerException and IllegalArgumentException
	 * in its signature.
	 */
	public void setBounds(Rectangle bounds)
		throws NullPointerException, IllegalArgumentException;

	public void setFullScreen(boolean value);

	public void setMaximized(boolean value);

	public void setMinimized(boolean value);

	public void setVisible(boolean value);
}
