package com.garmedor.ui;

import org.eclipse.swt.graphics.RGB;

/**
 * The colors of a pill, derived from its state and mixed from the colors of the canvas it is
 * painted on, its text color and its tint. A {@code null} fill means "do not paint a fill".
 */
public final class PillPalette
{
	/**
	 * These factors mix from bg toward the tint. For example, 0.20 with a white bg and tint
	 * (0,0,255) gives a fill of (204,204,255).
	 */
	public static final double FILLED_FILL= 0.20;
	public static final double FILLED_FILL_HOVER= 0.26;
	public static final double FILLED_FILL_PRESSED= 0.32;
	public static final double FILLED_BORDER= 0.75;
	public static final double OUTLINE_FILL_PRESSED= 0.12;

	public final RGB fill; // null = transparent
	public final RGB border;
	public final RGB text;

	public static final double ACTION_BORDER= 0.45;
	public static final double ACTION_FILL_HOVER= 0.12;
	public static final double ACTION_FILL_PRESSED= 0.20;

	private PillPalette(RGB fill, RGB border, RGB text)
	{
		this.fill= fill;
		this.border= border;
		this.text= text;
	}

	/**
	 * @param bg   the pill's parent background
	 * @param fg   the pill's text color (normal state)
	 * @param tint the pill's identity color (filled fill, hovered outline)
	 */
	public static PillPalette of(RGB bg, RGB fg, RGB tint, boolean filled, boolean enabled, boolean hover, boolean pressed)
	{
		if (!enabled)
		{
			// uniform disabled outline: a faint border and muted text, no fill
			return new PillPalette(null, mix(bg, fg, 0.12), mix(bg, fg, 0.38));
		}

		if (filled)
		{
			// Pressed wins over hover, and the fill deepens from 0.20 through 0.26 to 0.32.
			double fillAmount= pressed ? FILLED_FILL_PRESSED : hover ? FILLED_FILL_HOVER : FILLED_FILL;

			return new PillPalette(mix(bg, tint, fillAmount), mix(bg, tint, FILLED_BORDER), fg);
		}

		// An outline pill is filled only while pressed; otherwise the fill is null and nothing is
		// painted.
		RGB fill= pressed ? mix(bg, tint, OUTLINE_FILL_PRESSED) : null;
		// Hovering moves the border toward the tint at 0.60; at rest the border is a faint mix
		// toward fg at 0.22.
		RGB border= mix(bg, hover ? tint : fg, hover ? 0.60 : 0.22);
		RGB text= mix(bg, fg, hover ? 0.85 : 0.62);

		return new PillPalette(fill, border, text);
	}

	/**
	 * Action-bar pill. The primary pill is filled like {@link #of}; the others are outlined in the
	 * tint. Enabled pills show their text in the tint, made legible against their fill (or the
	 * background) by {@link LegibleText#of}. Disabled pills look like disabled {@link #of} pills.
	 *
	 * @param primary the call to action: filled in the tint. Others are outlined in the tint.
	 * @see com.garmedor.ui.LegibleText#of(RGB, RGB, RGB)
	 */
	public static PillPalette ofAction(RGB bg, RGB fg, RGB tint, boolean primary, boolean enabled, boolean hover, boolean pressed)
	{
		if (!enabled)
		{
			// disabled pills keep the muted text
			return of(bg, fg, tint, primary, false, hover, pressed);
		}

		PillPalette state;

		if (primary)
		{
			state= of(bg, fg, tint, true, true, hover, pressed);
		}
		else
		{
			boolean active= hover || pressed;
			// Pressed wins over hover; a secondary pill at rest has no fill.
			RGB fill= pressed ? mix(bg, tint, ACTION_FILL_PRESSED) : hover ? mix(bg, tint, ACTION_FILL_HOVER) : null;

			state= new PillPalette(fill, mix(bg, tint, active ? FILLED_BORDER : ACTION_BORDER), fg);
		}

		// The text is checked against the fill that is actually painted, or against bg when there
		// is none; fg only sets whether it gets lighter or darker.
		return new PillPalette(state.fill, state.border, LegibleText.of(tint, state.fill != null ? state.fill : bg, fg));
	}

	/** Blends two colors component-wise: 0 returns {@code from}, 1 returns {@code to}. */
	public static RGB mix(RGB from, RGB to, double t)
	{
		return new RGB(
			(int) Math.round(from.red + (to.red - from.red) * t),
			(int) Math.round(from.green + (to.green - from.green) * t),
			(int) Math.round(from.blue + (to.blue - from.blue) * t));
	}
}
