/*
 * Draws a scaled-down map of all virtual rows in a narrow SWT canvas and turns left-button presses
 * and drags into requested top rows. setModel supplies the markers and the row total, setViewport
 * supplies the current visible range, and both trigger a repaint. The canvas does not move the
 * viewport itself; it hands each target top row, clamped to [0, total - 1], to the navigation
 * listener. A press inside the drawn viewport band starts a drag that lasts until button 1 is
 * released.
 */
package com.garmedor.bin.viewer;

import com.garmedor.bin.overview.BinaryOverviewMarker;
import com.garmedor.bin.viewer.theme.BinTheme;

import java.util.Collections;
import java.util.List;
import java.util.function.LongConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Thin vertical SWT strip showing segment markers and current viewport.
 * Paint: single vertical pass.
 * Mouse down: center viewport on clicked row, or start dragging when inside the viewport; drag: move viewport.
 */
public final class BinaryOverviewCanvas {

	private final Canvas canvas;
	private final BinTheme theme;

	private List<BinaryOverviewMarker> markers = Collections.emptyList();
	private long totalVirtualRows = 0;
	private long viewportTopRow = 0;
	private long viewportBottomRowExclusive = 0;
	/**
	 * Derived from the viewport range and used to center the viewport on a clicked row.
	 */
	private long visibleRowCount = 0;

	private LongConsumer navigationListener;
	private boolean dragging = false;

	/** Offset of drag grab relative to viewport top, so we don't jump. */
	private long dragGrabOffsetRows = 0;

	public BinaryOverviewCanvas(Composite parent) {
		this.canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		// The theme is created per canvas and released by the dispose listener below.
		this.theme = new BinTheme(parent.getDisplay());

		canvas.addPaintListener(e -> paint(e.gc));
		canvas.addMouseListener(MouseListener.mouseDownAdapter(e -> {
			if (e.button == 1) {
				handleMouseDown(e.x, e.y);
			}
		}));
		canvas.addMouseListener(MouseListener.mouseUpAdapter(e -> {
			if (e.button == 1) {
				dragging = false;
			}
		}));
		canvas.addMouseMoveListener(e -> {
			if (dragging) {
				handleDrag(e.y);
			}
		});
		canvas.addDisposeListener(e -> theme.dispose());
	}

	public Canvas getControl() {
		return canvas;
	}

	public void setModel(List<BinaryOverviewMarker> markers, long totalVirtualRows) {
		// A null marker list is treated as empty, so painting can iterate without checks.
		this.markers = markers != null ? markers : Collections.emptyList();
		this.totalVirtualRows = Math.max(0, totalVirtualRows);
		// Redraw is skipped after disposal, since calls on a disposed SWT widget throw.
		if (!canvas.isDisposed()) {
			canvas.redraw();
		}
	}

	public void setViewport(long topRow, long bottomRowExclusive) {
		this.viewportTopRow = topRow;
		this.viewportBottomRowExclusive = bottomRowExclusive;
		this.visibleRowCount = Math.max(0, bottomRowExclusive - topRow);
		if (!canvas.isDisposed()) {
			canvas.redraw();
		}
	}

	public void setNavigationListener(LongConsumer listener) {
		this.navigationListener = listener;
	}

	private void paint(GC gc) {
		Rectangle ca = canvas.getClientArea();
		int w = ca.width;
		int h = ca.height;

		gc.setBackground(theme.emptyBg());
		gc.fillRectangle(0, 0, w, h);

		// With no rows or no height there is nothing to scale, so only the background is shown.
		if (totalVirtualRows <= 0 || h <= 0) {
			return;
		}

		// markers
		for (BinaryOverviewMarker m : markers) {
			int y = rowToY(m.startRow(), h);
			int mh = rowToY(m.startRow() + m.rowCount(), h) - y;
			// Each marker gets at least 1 px so short segments stay visible: 10 rows out of
			// 1,000,000 in a 500 px strip scale to 0 px and are drawn as 1.
			if (mh < 1) mh = 1;
			Color c = theme.foregroundFor(m.type(), false);
			gc.setBackground(c);
			gc.fillRectangle(1, y, Math.max(1, w - 2), mh);
		}

		// viewport overlay
		if (viewportBottomRowExclusive > viewportTopRow) {
			int vy = rowToY(viewportTopRow, h);
			int vyB = rowToY(viewportBottomRowExclusive, h);
			// The viewport band is at least 2 px tall and is drawn as a translucent fill (alpha
			// 48) plus an opaque outline; alpha goes back to 255 so later drawing on this GC is
			// not faded.
			int vh = Math.max(2, vyB - vy);
			Color vp = theme.caretBg();
			gc.setBackground(vp);
			gc.setAlpha(48);
			gc.fillRectangle(0, vy, w, vh);
			gc.setAlpha(255);
			gc.setForeground(vp);
			gc.drawRectangle(0, vy, w - 1, vh - 1);
		}
	}

	private int rowToY(long row, int stripHeight) {
		if (totalVirtualRows <= 0) return 0;
		// Linear scaling in long, clamped to [0, stripHeight]: row 250 of 1,000 in a 400 px strip
		// gives y 100.
		long y = (row * (long) stripHeight) / totalVirtualRows;
		return (int) Math.max(0, Math.min(y, stripHeight));
	}

	private long yToRow(int y, int stripHeight) {
		if (stripHeight <= 0 || totalVirtualRows <= 0) return 0;
		// Inverse scaling, clamped to a valid row index: y 100 in a 400 px strip over 1,000 rows
		// gives row 250.
		long row = ((long) y * totalVirtualRows) / stripHeight;
		return Math.max(0, Math.min(row, totalVirtualRows - 1));
	}

	private void handleMouseDown(int x, int y) {
		if (navigationListener == null || totalVirtualRows <= 0) return;
		int h = canvas.getClientArea().height;
		if (h <= 0) return;

		long clickedRow = yToRow(y, h);
		// Check if click is inside viewport marker — if so, start drag
		int thumbTop = rowToY(viewportTopRow, h);
		int thumbBot = rowToY(viewportBottomRowExclusive, h);
		// The hit zone spans at least 2 px below the band top, matching the minimum painted
		// height.
		boolean insideThumb = y >= thumbTop && y <= Math.max(thumbTop + 2, thumbBot);

		if (insideThumb && viewportBottomRowExclusive > viewportTopRow) {
			dragging = true;
			// Stores how many rows below the top the grab happened, so dragging keeps that row
			// under the cursor instead of snapping the top to it.
			dragGrabOffsetRows = clickedRow - viewportTopRow;
		} else {
			dragging = false;
			// Jump viewport centered on clicked row
			long targetTop = clickedRow - visibleRowCount / 2;
			navigate(targetTop);
		}
	}

	private void handleDrag(int y) {
		if (!dragging || navigationListener == null || totalVirtualRows <= 0) return;
		int h = canvas.getClientArea().height;
		if (h <= 0) return;

		long rowAtCursor = yToRow(y, h);
		long targetTop = rowAtCursor - dragGrabOffsetRows;
		navigate(targetTop);
	}

	private void navigate(long topRow) {
		// Clamped to [0, total - 1]; the listener is non-null here because both callers return
		// early without it.
		long max = Math.max(0, totalVirtualRows - 1);
		topRow = Math.max(0, Math.min(topRow, max));
		navigationListener.accept(topRow);
	}
}
