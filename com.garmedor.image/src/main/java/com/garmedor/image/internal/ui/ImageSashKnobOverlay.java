/*
 * Paints only the knob at the centre of its client area. It reads the highlight from the owning
 * ImageSash on each paint, so a redraw requested by the sash updates it.
 */
package com.garmedor.image.internal.ui;

import com.norvabex.ui.swt.SwtUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Draws the sash knob above the neighbouring controls; disabled so it takes no
 * mouse input.
 */
final class ImageSashKnobOverlay extends Canvas {

	private final ImageSash sash;

	ImageSashKnobOverlay(final Composite parent, final ImageSash sash) {
		// NO_BACKGROUND skips clearing before paint, so only the knob pixels are drawn.
		super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		this.sash = sash;
		setEnabled(false);
		// Starts with the sash's own visibility; later changes come from the sash.
		setVisible(sash.getVisible());
		addPaintListener((e) -> paint(e));
	}

	private void paint(final PaintEvent e) {
		final Rectangle b = getClientArea();
		if (b.isEmpty()) {
			return;
		}
		final GC gc = e.gc;
		final int divX = b.x + b.width / 2;
		final int cy = b.y + b.height / 2;
		OverlaySwipeDividerAffordance.paintKnob(gc, SwtUtil.canAlpha(gc), divX,
				cy, sash.isKnobHighlighted());
	}
}
