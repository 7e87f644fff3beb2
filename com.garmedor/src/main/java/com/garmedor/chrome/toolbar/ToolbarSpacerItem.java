package com.garmedor.chrome.toolbar;

/**
 * Horizontal slot that is not painted; either a fixed width or elastic.
 */
public record ToolbarSpacerItem(int fixedWidthPx, boolean elastic) implements ToolbarItem {
	/**
	 * A negative width is rejected only for fixed spacers; elastic spacers ignore fixedWidthPx.
	 */
	public ToolbarSpacerItem(int fixedWidthPx, boolean elastic) {
		if (!elastic && fixedWidthPx < 0)
			throw new IllegalArgumentException("fixedWidthPx");
		this.elastic = elastic;
		this.fixedWidthPx = fixedWidthPx;
	}

	public static ToolbarSpacerItem flex() {
		return new ToolbarSpacerItem(0, true);
	}

	public static ToolbarSpacerItem gap(int widthPx) {
		// Negative widths are clamped to 0 instead of throwing.
		return new ToolbarSpacerItem(Math.max(0, widthPx), false);
	}
}
