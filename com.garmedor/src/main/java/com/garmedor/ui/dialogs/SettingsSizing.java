package com.garmedor.ui.dialogs;

import org.eclipse.swt.graphics.Point;

/**
 * Decides how large the settings dialog is opened and remembers what the user made of it.
 * <p>
 * A width the user never touched is widened to the default, and a size the user chose is kept.
 */
final class SettingsSizing {

	/** The least width the dialog opens with unless the user chose a size. */
	static final int DEFAULT_WIDTH = 600;

	private Point given;

	/** The default width a settings window opens with, unless the user has sized it before. */
	static Point initialSize(Point natural, boolean chosenByUser) {
		// Only the width is widened; for natural (450, 500) and no user choice the size is (600,
		// 500).
		return chosenByUser ? natural : new Point(Math.max(natural.x, DEFAULT_WIDTH), natural.y);
	}

	/** Records what was handed over, for {@link #chosenByUser(Point)} to measure against. */
	void given(Point size) {
		// A copy is kept so later changes to the caller's point do not move the reference.
		this.given = new Point(size.x, size.y);
	}

	/**
	 * Whether the dialog is now of a size it was not given on opening, which is what the user did to
	 * it. Nothing handed over is taken as a default, so a window that never asked for a size never
	 * suppresses the default either.
	 */
	boolean chosenByUser(Point current) {
		// Before given is called, no size counts as chosen by the user.
		return given != null && !given.equals(current);
	}
}
