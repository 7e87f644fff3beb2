/*
 * Caches SWT colors by RGB in a static map shared by every instance, creating each color on the
 * current display on first request. dispose frees every cached color and empties the map, so later
 * color calls create new ones.
 */
package com.garmedor.text.source;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorCache {

	/** Background of the strip between two compared panes. */
	public static final RGB CENTER = new RGB(0xE0, 0xE0, 0xE0);

	private static Map<RGB, Color> rgbToColor = new HashMap<RGB, Color>(10);

	/**
	 * Although this is an instance method, it clears the static map and so affects every user of
	 * the cache.
	 */
	public void dispose() {
		for (Color color : rgbToColor.values()) {
			color.dispose();
		}
		rgbToColor.clear();
	}

	public static Color color(final RGB rgb) {
		Color color = rgbToColor.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			rgbToColor.put(rgb, color);
		}
		return color;
	}

}
