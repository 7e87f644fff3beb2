/*
 * A vertical span (y, height) in an overview strip, never shorter than MIN_MARKER_HEIGHT. consume
 * grows this marker so it also covers a marker that starts inside it.
 */
package com.garmedor.ui;

import org.eclipse.jface.viewers.ISelection;

public abstract class BirdsEyeMarker {

	protected static boolean CHECKED_CONSUME = false;

	public static final int MIN_MARKER_HEIGHT = 3;

	public int height;
	public int y;

	protected BirdsEyeMarker() {
	}

	protected BirdsEyeMarker(final int y, final int height) {
		set(y, height);
	}

	protected boolean canConsume(BirdsEyeMarker marker) {
		// True when the other marker's top falls within the half-open range from y to y + height.
		if (this.y <= marker.y && marker.y < this.y + this.height) {
			return true;
		}
		return false;
	}

	protected void consume(BirdsEyeMarker marker) {

		// The containment check runs only when CHECKED_CONSUME is set, which it is not by default.
		if (CHECKED_CONSUME && !canConsume(marker)) {
			throw new IllegalArgumentException("marker");
		}

		int curEndY = this.y + this.height;
		int prevEndY = marker.y + marker.height;

		// With y=10, height=5 (end 15) and a marker at y=12, height=8 (end 20), the height grows
		// to 10; a marker ending earlier changes nothing.
		if (curEndY < prevEndY) {
			this.height += prevEndY - curEndY;
		}
	}

	public abstract ISelection getSelection();

	public void set(final int y, final int height) {
		this.y = y;
		this.height = Math.max(height, MIN_MARKER_HEIGHT);
	}

}
