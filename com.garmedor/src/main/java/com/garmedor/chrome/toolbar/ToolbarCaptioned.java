package com.garmedor.chrome.toolbar;

import java.util.function.Supplier;

/**
 * Optional caption under the icon while the transient toolbar-label overlay is revealed.
 */
public interface ToolbarCaptioned {
	/**
	 * The supplier itself is never null on the shown items, but it may return null.
	 */
	Supplier<String> caption();
}
