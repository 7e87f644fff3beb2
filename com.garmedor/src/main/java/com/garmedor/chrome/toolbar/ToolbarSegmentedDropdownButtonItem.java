/*
 * Toolbar item with a primary action and a separate dropdown presenter. The painter draws its icon
 * over the primary segment and a chevron over the dropdown segment.
 */
package com.garmedor.chrome.toolbar;

import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;

public record ToolbarSegmentedDropdownButtonItem(Supplier<Image> icon, Supplier<String> tooltip, Supplier<Boolean> enabled,
		Runnable primaryAction, IDropdownPresenter dropdownPresenter, Supplier<String> caption)
		implements ToolbarItem, ToolbarCaptioned {

	/**
	 * Supplies a caption supplier that returns null; the painter's captionOf turns that into no
	 * caption at all.
	 */
	public ToolbarSegmentedDropdownButtonItem(Supplier<Image> icon, Supplier<String> tooltip, Supplier<Boolean> enabled,
			Runnable primaryAction, IDropdownPresenter dropdownPresenter) {
		this(icon, tooltip, enabled, primaryAction, dropdownPresenter, () -> null);
	}

	public ToolbarSegmentedDropdownButtonItem(Supplier<Image> icon, Supplier<String> tooltip, Supplier<Boolean> enabled,
			Runnable primaryAction, IDropdownPresenter dropdownPresenter, Supplier<String> caption) {
		// Every component, caption included, must be non-null. A null component throws an
		// IllegalArgumentException with no message.
		if (icon == null || tooltip == null || enabled == null || primaryAction == null
				|| dropdownPresenter == null || caption == null)
			throw new IllegalArgumentException();
		this.icon = icon;
		this.tooltip = tooltip;
		this.enabled = enabled;
		this.primaryAction = primaryAction;
		this.dropdownPresenter = dropdownPresenter;
		this.caption = caption;
	}
}
