/*
 * Exposes a vertical scroll bar, a common scroll bar, and whether the latter is visible.
 */
package com.garmedor.interfaces;

import org.eclipse.swt.widgets.ScrollBar;

public interface IVerticalScrollBarOwner {
	boolean isCommonScrollBarVisible();
	ScrollBar commonScrollBar();
	ScrollBar verticalScrollBar();
}
