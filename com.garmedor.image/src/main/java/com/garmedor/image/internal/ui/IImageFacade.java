package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.common.operation.ImageDeltaKind;

public interface IImageFacade {
	void canvasSizeChanged();

	void moveImage(int dx, int dy);

	void movePanner(int x, int y);

	void setDockPanner(boolean dockPanner);

	/**
	 * Diffs at or below this threshold count as equal; the heatmap clamps values to 0..255.
	 */
	void setThreshold(int threshold);

	void showPanner(boolean show, boolean nonConsuming);

	/**
	 * Shows one page of a multi-page image. {@code 0} is the first page.
	 */
	default void showPage(int pageIndex) {
	}

	/**
	 * Restricts which kind of pixel difference is rendered (e.g. show only changed).
	 */
	void showPixelsOfKind(ImageDeltaKind kind);

	void zoomIn(boolean zoomIn);

	void zoomTo(Zoom zoom);

	/** Sets how the two compared images are shown in the editor. */
	void setImageViewMode(ImageViewMode mode, OverlayStyle overlayStyle);

	/** Shows or hides a difference heatmap over the images. */
	void setHeatmapEnabled(boolean enabled);
}
