package com.garmedor.chrome.toolbar;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Lightweight dropdown presenter: host Control + anchor bounds in display coordinates.
 */
@FunctionalInterface
public interface IDropdownPresenter {
	void show(Control displayableAnchor, Rectangle displayAnchorBounds);

	/**
	 * When {@code true}, the canvas uses segment 0 bounds for anchoring the menu even if the event
	 * originated from segment 1.
	 */
	default boolean anchorsToWholeItem() {
		return false;
	}
}
