package com.garmedor.ui;

import com.garmedor.chrome.toolbar.ToolbarIconTint;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Maps an {@link IAlert} severity ({@code style}: {@code SWT.ICON_ERROR} / {@code ICON_WARNING} /
 * otherwise information) to the per-alert accent.
 *
 * <p>Error and warning accents are fixed constants - red and orange. Information takes the toolbar
 * accent.
 *
 * <p>Each accent splits into two strengths: a soft {@link #FILL_TINT} wash for the alert background
 * and a firmer {@link #BORDER_TINT} for the action-button outline, both mixed with the surface.
 */
public final class AlertAccent {

	/** The fixed error accent (red). */
	public static final RGB ERROR = new RGB(0xE5, 0x48, 0x4D);
	/** The fixed warning accent (orange). */
	public static final RGB WARNING = new RGB(0xF5, 0xA6, 0x23);
	/** The mix weight of the soft alert background. */
	public static final double FILL_TINT = 0.20;
	/** The mix weight of the action button's border. */
	public static final double BORDER_TINT = 0.75;

	private AlertAccent() {
	}

	/** The accent for information alerts: the toolbar accent for the given theme. */
	public static RGB information(boolean darkTheme) {
		return ToolbarIconTint.accent(false, darkTheme);
	}

	/**
	 * The accent for an {@code IAlert} {@code style}: error fixed red, warning fixed orange,
	 * information (the default) the toolbar accent.
	 *
	 * @param style an {@code SWT.ICON_*} severity mask
	 * @param darkTheme the host's current theme decision
	 * @return the severity accent colour
	 */
	public static RGB forStyle(int style, boolean darkTheme) {
		// Each flag is tested on its own, so a style with both error and warning bits is treated
		// as an error.
		if ((style & SWT.ICON_ERROR) == SWT.ICON_ERROR) {
			return ERROR;
		}
		if ((style & SWT.ICON_WARNING) == SWT.ICON_WARNING) {
			return WARNING;
		}
		return information(darkTheme);
	}

	/** The soft alert-background fill: {@code base} and {@code accent} mixed at {@link #FILL_TINT}. */
	public static RGB fill(RGB base, RGB accent) {
		return PillPalette.mix(base, accent, FILL_TINT);
	}

	/** The action-button border: {@code base} and {@code accent} mixed at {@link #BORDER_TINT}. */
	public static RGB border(RGB base, RGB accent) {
		return PillPalette.mix(base, accent, BORDER_TINT);
	}

	/** Whether {@code rgb} is dark, by perceived luminance. */
	public static boolean isDark(RGB rgb) {
		// Weighted luminance: white scores 255 and black 0. Anything below the 128 midpoint counts
		// as dark.
		return 0.299 * rgb.red + 0.587 * rgb.green + 0.114 * rgb.blue < 128.0;
	}
}
