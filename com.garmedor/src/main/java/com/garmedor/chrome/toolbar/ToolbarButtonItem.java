/*
 * Immutable description of a plain toolbar button. Its icon, tooltip, enabled state and caption
 * are read through suppliers each time, so they can change without rebuilding the item.
 */
package com.garmedor.chrome.toolbar;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

public record ToolbarButtonItem(
		Supplier<Image> icon,
		Supplier<String> tooltip,
		Supplier<Boolean> enabled,
		Runnable onActivate,
		Supplier<String> caption)
		implements ToolbarItem, ToolbarCaptioned {

	public ToolbarButtonItem(
			Supplier<Image> icon,
			Supplier<String> tooltip,
			Supplier<Boolean> enabled,
			Runnable onActivate) {
		// Without a caption, the caption supplier returns null.
		this(icon, tooltip, enabled, onActivate, () -> null);
	}

	public ToolbarButtonItem {
		if (icon == null || tooltip == null || enabled == null || onActivate == null || caption == null) {
			throw new IllegalArgumentException();
		}
	}
}
