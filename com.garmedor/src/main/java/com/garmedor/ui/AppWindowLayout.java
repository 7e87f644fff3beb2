/*
 * Holds the last known bounds of the application window, the compare view and the console view,
 * plus a set of window-state flags. Each setter stores a new Rectangle built from the argument's
 * fields, so later changes to the caller's rectangle leave the stored bounds unchanged. Getters
 * and setters synchronize on the instance, and the flags are volatile instead.
 */
package com.garmedor.ui;

import org.eclipse.swt.graphics.Rectangle;

public class AppWindowLayout {

	private Rectangle rcAppWnd = new Rectangle(0, 0, 0, 0);
	private Rectangle rcCompareView = new Rectangle(0, 0, 0, 0);
	private Rectangle rcConsoleView = new Rectangle(0, 0, 0, 0);

	public volatile boolean
			maximized, fullScreen, minimized,
			hasCompareView, hasEmptyScriptEditor,
			hasEmptyCompareEditor, hasEmptyCompareView;

	public synchronized Rectangle getAppWindowBounds() {
		return rcAppWnd;
	}

	public synchronized Rectangle getCompareViewBounds() {
		return rcCompareView;
	}

	public synchronized Rectangle getConsoleViewBounds() {
		return rcConsoleView;
	}

	public synchronized void setAppWindowBounds(final Rectangle rc) {
		rcAppWnd = new Rectangle(rc.x, rc.y, rc.width, rc.height);
	}

	public synchronized void setCompareViewBounds(final Rectangle rc) {
		rcCompareView = new Rectangle(rc.x, rc.y, rc.width, rc.height);
	}

	public synchronized void setConsoleViewBounds(final Rectangle rc) {
		rcConsoleView = new Rectangle(rc.x, rc.y, rc.width, rc.height);
	}

}
