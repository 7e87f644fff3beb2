/*
 * Lists the two image view modes: side by side and overlay.
 */
package com.garmedor.image.internal.ui;

public enum ImageViewMode {
	SIDE_BY_SIDE,
	OVERLAY
}
