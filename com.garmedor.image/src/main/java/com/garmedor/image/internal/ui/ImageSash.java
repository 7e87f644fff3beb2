/*
 * A sash strip that paints a divider line with a knob, plus an ImageSashKnobOverlay sibling that
 * draws the knob over the neighbouring controls. The knob is highlighted while the pointer is over
 * the divider in the strip or the overlay, or while the sash is moving. Highlight updates come
 * from the sash's own mouse events and from one mouse-move listener per parent, which forwards
 * display points to each ImageSash child. The overlay's bounds follow each move and resize of the
 * sash, and the sash disposes the overlay with itself.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.ui.DeltaView;
import com.garmedor.ui.Sash;
import com.norvabex.ui.Direction;
import com.garmedor.text.source.ColorCache;
import com.norvabex.ui.swt.SwtUtil;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ImageSash extends Sash {
	/**
	 * Marks a parent that already has the hover listener, so sashes sharing a parent install it
	 * once.
	 */
	private static final String PARENT_HOVER_KEY = "com.garmedor.image.ImageSash.hoverHook";

	/** Default width of the sash strip. */
	public static final int WIDTH = 5;

	/**
	 * Read by the overlay on each paint, so both draw the same state.
	 */
	private boolean knobHighlighted;

	private ImageSashKnobOverlay knobOverlay;

	public ImageSash(final Composite parent, final DeltaView view,
			final EnumSet<Direction> direction, final boolean first,
			final Sash buddy) {
		super(parent, SWT.DOUBLE_BUFFERED, view, direction, first, buddy);

		setBackground(ColorCache.color(ColorCache.CENTER));

		// The overlay is a sibling in the parent, not a child, so its bounds, stacking and
		// visibility are kept in step by hand.
		knobOverlay = new ImageSashKnobOverlay(parent, this);
		installParentHoverHook(parent);

		addControlListener(new ControlAdapter() {
			@Override
			public void controlMoved(ControlEvent e) {
				syncKnobOverlayBounds();
			}

			@Override
			public void controlResized(ControlEvent e) {
				syncKnobOverlayBounds();
			}
		});
		addDisposeListener((e) -> {
			disposeKnobOverlay();
		});
		addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseEnter(MouseEvent e) {
				updateKnobHover(e);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// While moving, the highlight stays on even after the pointer leaves.
				if (!isMoving())
					setKnobHighlighted(false);
			}

			@Override
			public void mouseHover(MouseEvent e) {
			}
		});

		// Runs later on the UI thread so the overlay also picks up bounds set after construction.
		getDisplay().asyncExec(this::syncKnobOverlayBounds);
	}

	boolean isKnobHighlighted() {
		return knobHighlighted;
	}

	@Override
	public void mouseDown(final MouseEvent e) {
		super.mouseDown(e);
		updateKnobHover(e);
	}

	@Override
	public void mouseMove(final MouseEvent e) {
		super.mouseMove(e);
		updateKnobHover(e);
	}

	@Override
	public void mouseUp(final MouseEvent e) {
		super.mouseUp(e);
		updateKnobHover(e);
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// As a sibling, the overlay does not follow the sash's visibility by itself.
		if (knobOverlay != null && !knobOverlay.isDisposed()) {
			knobOverlay.setVisible(visible);
		}
	}

	protected void paint(final PaintEvent e) {
		final GC gc = e.gc;
		final Rectangle b = getClientArea();
		if (b.isEmpty()) {
			return;
		}
		gc.setClipping(b);
		gc.setBackground(getBackground());
		gc.fillRectangle(b);

		// Divider at the horizontal middle; e.g. a 5 pixel strip at x 0 gives divX 2.
		final int divX = b.x + b.width / 2;
		final int cy = b.y + b.height / 2;
		OverlaySwipeDividerAffordance.paintDividerForSashStrip(gc,
				SwtUtil.canAlpha(gc), divX, b.y, b.y + b.height - 1, cy,
				knobHighlighted);
	}

	private void installParentHoverHook(final Composite parent) {
		if (parent.getData(PARENT_HOVER_KEY) != null) {
			return;
		}
		parent.setData(PARENT_HOVER_KEY, Boolean.TRUE);
		parent.addMouseMoveListener((e) -> {
			final Point displayPt = parent.toDisplay(e.x, e.y);
			// One listener serves every sash in this parent, so each live one re-tests the point.
			for (Control child : parent.getChildren()) {
				if (child instanceof ImageSash) {
					final ImageSash sash = (ImageSash) child;
					if (!sash.isDisposed()) {
						sash.updateKnobHoverFromDisplay(displayPt.x, displayPt.y);
					}
				}
			}
		});
	}

	private void updateKnobHover(final MouseEvent e) {
		final Point displayPt = toDisplay(e.x, e.y);
		updateKnobHoverFromDisplay(displayPt.x, displayPt.y);
	}

	private void updateKnobHoverFromDisplay(final int displayX, final int displayY) {
		setKnobHighlighted(isPointerOverSplitter(displayX, displayY)
				|| isMoving());
	}

	private void syncKnobOverlayBounds() {
		if (knobOverlay == null || knobOverlay.isDisposed() || isDisposed()) {
			return;
		}
		final Rectangle sashBounds = getBounds();
		final int overlayW = OverlaySwipeDividerAffordance.knobOverlayWidth();
		// Centres the wider overlay on the strip, e.g. a 5-pixel sash at x=100 with a 21-pixel
		// overlay puts it at x=92, and on the strip's middle at the knob's height only: GTK paints
		// the whole overlay over the neighbours, which would hide a column of each image.
		final int x = sashBounds.x - (overlayW - sashBounds.width) / 2;
		knobOverlay.setBounds(x, sashBounds.y + (sashBounds.height - overlayW) / 2, overlayW, overlayW);
		// Raised to the top of the sibling order so it paints over the neighbours.
		knobOverlay.moveAbove(null);
		knobOverlay.setVisible(isVisible());
	}

	private void disposeKnobOverlay() {
		if (knobOverlay != null && !knobOverlay.isDisposed()) {
			knobOverlay.dispose();
		}
		// Nulled in any case so later guards skip it.
		knobOverlay = null;
	}

	private boolean isPointerOverSplitter(final int displayX, final int displayY) {
		// Tested in the strip's coordinates first, then in the overlay's, each from the same
		// display point.
		final Point sashPt = toControl(displayX, displayY);
		final Rectangle b = getClientArea();
		final int divX = b.x + b.width / 2;
		if (OverlaySwipeDividerAffordance.hitSplitter(divX, b.y, b.y + b.height
				- 1, sashPt.x, sashPt.y)) {
			return true;
		}
		if (knobOverlay != null && !knobOverlay.isDisposed()) {
			final Point overlayPt = knobOverlay.toControl(displayX, displayY);
			final Rectangle ob = knobOverlay.getClientArea();
			final int odivX = ob.x + ob.width / 2;
			return OverlaySwipeDividerAffordance.hitSplitter(odivX, ob.y, ob.y
					+ ob.height - 1, overlayPt.x, overlayPt.y);
		}
		return false;
	}

	private void setKnobHighlighted(final boolean highlighted) {
		// No repaint when the state is unchanged.
		if (highlighted == knobHighlighted) {
			return;
		}
		knobHighlighted = highlighted;
		redraw();
		if (knobOverlay != null && !knobOverlay.isDisposed()) {
			knobOverlay.redraw();
		}
	}
}
