/*
 * Keeps one bold SWT Font for each original font in a static map. The bold font is created on
 * first request by copying each FontData and adding the BOLD style bit. The cache owns the fonts
 * it creates: dispose frees them all and empties the map, and the originals are never disposed
 * here.
 */
package com.garmedor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class BoldFontCache {

	private static Map<Font, Font> cache = new HashMap<Font, Font>();

	public static void dispose() {
		if (cache == null) {
			return;
		}
		for (Font font : cache.values()) {
			font.dispose();
		}
		cache.clear();
	}

	public static Font get(Font original) {
		if (original == null) {
			return null;
		}

		if (cache.containsKey(original)) {
			return cache.get(original);
		}

		FontData[] fontData = original.getFontData();
		// Take copy of font
		FontData[] boldData = new FontData[fontData.length];

		for (int datumIx = 0; datumIx < fontData.length; datumIx++) {
			FontData datum = fontData[datumIx];
			// Add bold style
			boldData[datumIx] = new FontData(datum.getName(), datum.getHeight(), datum.getStyle() | SWT.BOLD);

		}

		Font bold = new Font(original.getDevice(), boldData);

		// Later calls return this same instance, so a caller that disposes it would leave a
		// disposed font in the cache.
		cache.put(original, bold);

		return bold;

	}

	private BoldFontCache() {
		// prevent instantiation
	}
}
