/*
 * Creates one caption font per Display and measures caption text with it. The font is cached in
 * the Display's data under FONT_CACHE_KEY and disposed through disposeExec when the Display goes
 * away. Each measurement opens a temporary GC and disposes it in a finally block.
 */
package com.garmedor.chrome.toolbar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/** Shared caption font and text measurement for toolbar labels. */
final class ToolbarTextMetrics {
	static final String FONT_CACHE_KEY = ToolbarTextMetrics.class.getName() + ".captionFont";

	private ToolbarTextMetrics() {
	}

	/**
	 * Returns the width of the widest trimmed, non-blank line. Null or blank text gives 0.
	 */
	static int captionWidth(Display display, String text) {
		if (text == null || text.isBlank()) {
			return 0;
		}
		String[] lines = text.split("\n");
		int max = 0;
		for (String line : lines) {
			if (!line.isBlank()) {
				max = Math.max(max, lineWidth(display, line.trim()));
			}
		}
		return max;
	}

	static int lineHeight(Display display) {
		Font font = font(display);
		GC gc = new GC(display);
		try {
			gc.setFont(font);
			// Measuring a string with both an ascender and a descender gives the full height of
			// one caption line.
			return gc.textExtent("Ay").y;
		} finally {
			gc.dispose();
		}
	}

	private static int lineWidth(Display display, String line) {
		Font font = font(display);
		GC gc = new GC(display);
		try {
			gc.setFont(font);
			return gc.textExtent(line).x;
		} finally {
			gc.dispose();
		}
	}

	/**
	 * A missing or disposed cached font is replaced by a new one, and each new font registers its
	 * own dispose hook.
	 */
	static Font font(Display display) {
		Object data = display.getData(FONT_CACHE_KEY);
		if (data instanceof Font f && !f.isDisposed()) {
			return f;
		}
		Font created = new Font(display, "Segoe UI", ToolbarTransientLabelsPolicy.LABEL_FONT_SIZE_PX, SWT.NORMAL);
		display.setData(FONT_CACHE_KEY, created);
		display.disposeExec(() -> {
			if (!created.isDisposed()) {
				created.dispose();
			}
		});
		return created;
	}
}
