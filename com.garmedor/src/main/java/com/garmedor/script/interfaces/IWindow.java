/*
 * Script access to a window's maximized state through a boolean getter and setter.
 */
package com.garmedor.script.interfaces;

public interface IWindow {
	boolean getMaximized();
	void setMaximized(boolean on);
}
