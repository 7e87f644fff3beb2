/*
 * Immutable toolbar button that opens a menu through its presenter instead of running an action.
 * Its state is read through suppliers, and all five components must be non-null.
 */
package com.garmedor.chrome.toolbar;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

public record ToolbarDropdownButtonItem(
		Supplier<Image> icon,
		Supplier<String> tooltip,
		Supplier<Boolean> enabled,
		IDropdownPresenter dropdownPresenter,
		Supplier<String> caption)
		implements ToolbarItem, ToolbarCaptioned {

	public ToolbarDropdownButtonItem(
			Supplier<Image> icon,
			Supplier<String> tooltip,
			Supplier<Boolean> enabled,
			IDropdownPresenter dropdownPresenter) {
		// Without a caption, the caption supplier returns null.
		this(icon, tooltip, enabled, dropdownPresenter, () -> null);
	}

	public ToolbarDropdownButtonItem {
		if (icon == null || tooltip == null || enabled == null || dropdownPresenter == null || caption == null) {
			throw new IllegalArgumentException();
		}
	}
}
