package com.garmedor.ui;

import org.eclipse.swt.graphics.RGB;

/**
 * Picks a foreground color for text rendered on a custom-colored fill, so that it stays legible.
 */
public final class LegibleText
{
	/** Minimum contrast ratio against the fill ({@value}). */
	public static final double MIN_CONTRAST= 5.5;

	/** HSB saturation in [0..1] below which a color counts as achromatic. */
	private static final float GREY_SATURATION= 0.05f;

	/**
	 * Minimum HSB saturation ({@value}) for a chromatic color to be used as it is, and to which the
	 * saturation of an adjusted chromatic color is raised.
	 */
	public static final float MIN_SATURATION= 0.75f;

	/** Number of HSB steps in [0..1] (1% each) to increase or decrease the brightness. */
	private static final int BRIGHTNESS_STEPS= 100;

	/** Number of HSB steps in [0..1] (1% each) to attenuate the saturation. */
	private static final int SATURATION_STEPS= 100;

	private LegibleText()
	{
	}

	/**
	 * Blends two colors component-wise: 0 returns {@code from}, 1 returns {@code to}.
	 */
	public static RGB mix(RGB from, RGB to, double t)
	{
		return new RGB(
			(int) Math.round(from.red + (to.red - from.red) * t),
			(int) Math.round(from.green + (to.green - from.green) * t),
			(int) Math.round(from.blue + (to.blue - from.blue) * t));
	}

	/** WCAG relative luminance, in [0..1]. */
	private static double luminance(RGB c)
	{
		return 0.2126 * linear(c.red) + 0.7152 * linear(c.green) + 0.0722 * linear(c.blue);
	}

	private static double linear(int channel)
	{
		double s= channel / 255.0;

		// This is the sRGB linearization used by WCAG: 255 gives 1.0 and 0 gives 0; below the
		// 0.03928 threshold the curve is a straight line.
		return s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
	}

	/** WCAG contrast ratio between two colors ([1..21]). */
	public static double contrast(RGB a, RGB b)
	{
		double la= luminance(a);
		double lb= luminance(b);

		// The +0.05 keeps the ratio finite: white on black gives 1.05 / 0.05 = 21, and equal
		// colors give 1.
		return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
	}

	/**
	 * The text color to use on {@code fill}. {@code color} is kept when it is grey or saturated at
	 * least {@link #MIN_SATURATION} and already has {@link #MIN_CONTRAST} against the fill.
	 * Otherwise its brightness is moved in 1% steps toward the side of {@code foreground} (lighter
	 * if the foreground is lighter than the fill, else darker), with chromatic colors raised to at
	 * least {@link #MIN_SATURATION}. If the brightness limit is reached first, the saturation is
	 * reduced step by step at full or zero brightness; the last candidate is returned if none
	 * suffices.
	 */
	public static RGB of(RGB color, RGB fill, RGB foreground)
	{
		float[] hsb= color.getHSB();
		// A saturation below 0.05 counts as grey. Grey colors are kept at their own saturation and
		// never raised to MIN_SATURATION.
		boolean grey= hsb[1] < GREY_SATURATION;
		boolean vivid= grey || hsb[1] >= MIN_SATURATION;

		if (vivid && contrast(color, fill) >= MIN_CONTRAST)
		{
			return color;
		}

		float baseH= hsb[0];
		// chromatic colors get at least the minimum saturation
		float baseS= grey ? hsb[1] : Math.max(hsb[1], MIN_SATURATION);
		float baseBri= hsb[2];
		// The foreground decides the direction: a foreground lighter than the fill means the fill
		// is dark, so the text gets lighter.
		boolean lightFlip= luminance(foreground) > luminance(fill);

		// Step i = 0 tries the color at its own brightness, with its saturation raised where
		// needed. There are at most 101 candidates.
		for (int i= 0; i <= BRIGHTNESS_STEPS; i++)
		{
			// For example, a base of 0.40 stepping lighter tries 0.40, 0.41 and so on up to 1.00.
			// Float rounding may end the loop just short of the limit; the fallback below then
			// starts at exactly 1 or 0.
			float bri= lightFlip ? baseBri + (float)i / BRIGHTNESS_STEPS : baseBri - (float)i / BRIGHTNESS_STEPS;

			// This check keeps bri in [0..1], the range the HSB constructor of RGB requires.
			if (bri < 0f || bri > 1f)
			{
				break;
			}

			RGB candidate= new RGB(baseH, baseS, bri);

			if (contrast(candidate, fill) >= MIN_CONTRAST)
			{
				return candidate;
			}
		}

		float bri= lightFlip ? 1f : 0f;

		// brightness is at its limit: give up saturation instead
		RGB candidate= new RGB(baseH, 0f, bri);

		for (int i= 0; i <= SATURATION_STEPS; i++)
		{
			// Saturation falls from baseS to 0 in 1% steps; for example, a base of 0.80 gives
			// 0.800, 0.792, and so on down to 0.
			float sat= baseS * (1f - (float)i / SATURATION_STEPS);

			candidate= new RGB(baseH, sat, bri);

			if (contrast(candidate, fill) >= MIN_CONTRAST)
			{
				return candidate;
			}
		}

		// If nothing reaches MIN_CONTRAST, the last candidate has saturation 0 at brightness 1 or
		// 0, which is white or black.
		return candidate;
	}
}
