/*
 * A thumbnail canvas that shows the whole image with an outline of the area the main view shows,
 * and lets the user drag that outline or drag the thumbnail control itself. MouseHandler holds the
 * drag state. A left press inside the projection sets panning and a grab offset. mouseMove then
 * moves rcProject and repaints, and on release updateMove turns the outline's location into an
 * image offset for the facade. A press elsewhere records a display point, each move sends its
 * delta to movePanner, and move() clamps the control inside its parent and reports whether it sits
 * near the docking spot. paint draws both outlines and dims the area outside the projection.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.common.SwtGeometryUtil;
import com.garmedor.script.Role;
import com.norvabex.ui.swt.Border;
import com.norvabex.ui.swt.BorderDoubleLine;
import com.norvabex.ui.swt.CloseRenderer;
import com.garmedor.interfaces.IVerticalScrollBarOwner;
import com.norvabex.ui.swt.SwtUtil;
import com.norvabex.util.Const;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.awt.Point;
import java.awt.Rectangle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;

public class ImagePanner extends ImageCanvasBase {
	private class MouseHandler implements MouseListener, MouseMoveListener, MouseTrackListener {

		/**
		 * Pointer offset inside the projection at press time, so the dragged outline keeps the
		 * same position relative to the pointer.
		 */
		private final Point ptOffset = new Point(0, 0);

		/**
		 * Last pointer point in display coordinates while the control is dragged, or null
		 * otherwise; display coordinates do not shift when the control moves under the pointer.
		 */
		private org.eclipse.swt.graphics.Point ptOldLocation = null;

		public void mouseDoubleClick(final MouseEvent event) {
			getImageFacade().moveImage(0, 0);
		}

		public void mouseDown(final MouseEvent e) {
			// Recomputed on every press, whichever button, so a drag starts from the current
			// visible area and not a stale dragged position.
			rcProject = computeProjectionBounds();
			if (e.button != 1)
				return;

			if (hasImage()) {
				if (closer.isInside(new org.eclipse.swt.graphics.Point(e.x, e.y))) {
					closer.setState(CloseRenderer.State.HIT);
					redrawClose();
				}

				// Inside the projection the outline is dragged; anywhere else on the image the
				// panner control is dragged.
				if (rcProject.contains(e.x, e.y)) {
					panning = true;
					ptOffset.x = e.x - rcProject.x;
					ptOffset.y = e.y - rcProject.y;
				} else {
					ptOldLocation = toDisplay(e.x, e.y);
					if (LOG.isDebugEnabled()) {

						LOG.debug("Start move panner: " + ptOldLocation);
					}
				}
			}
		}

		public void mouseEnter(final MouseEvent e) {
			closer.setState(CloseRenderer.State.NORMAL);
			redrawClose();
		}

		public void mouseExit(final MouseEvent e) {
			closer.setState(CloseRenderer.State.NONE);
			redrawClose();
		}

		public void mouseHover(final MouseEvent e) {
		}

		public void mouseMove(final MouseEvent e) {
			if (panning) {
				rcProject.x=e.x - ptOffset.x;
				rcProject.y=e.y - ptOffset.y;
				redraw();
			}
			else if (ptOldLocation != null) {
				final org.eclipse.swt.graphics.Point ptLocation = toDisplay(
						e.x, e.y);
				final int dx = ptLocation.x - ptOldLocation.x;
				final int dy = ptLocation.y - ptOldLocation.y;
				// Only non-zero deltas are sent, and the stored point advances with them; e.g.
				// moving from 300,200 to 305,198 sends 5,-2.
				if (dx != 0 || dy != 0) {
					ptOldLocation.x = ptLocation.x;
					ptOldLocation.y = ptLocation.y;
					getImageFacade().movePanner(dx, dy);
				}
			}
			final boolean inCloser = closer
					.isInside(new org.eclipse.swt.graphics.Point(e.x, e.y));
			final CloseRenderer.State oldState = closer.getState();
			// HIT stays while the pointer is still in the box after a press, inside is otherwise
			// HOT, and outside is NORMAL.
			final CloseRenderer.State newState = inCloser ? (oldState == CloseRenderer.State.HIT ? CloseRenderer.State.HIT
					: CloseRenderer.State.HOT)
					: CloseRenderer.State.NORMAL;
			if (newState != closer.getState()) {
				closer.setState(newState);
				redrawClose();
			}
		}

		public void mouseUp(final MouseEvent e) {
			// Must run before panning is cleared, because updateMove returns at once when not
			// panning.
			updateMove(e);
			panning = false;
			ptOldLocation = null;
			// Checked on release only, so a left button released over the close box hides the
			// panner wherever the press began.
			if (e.button == 1
					&& closer.isInside(new org.eclipse.swt.graphics.Point(e.x,
							e.y))) {
				getImageFacade().showPanner(false, true);
			}
		}

		private void redrawClose() {
			final org.eclipse.swt.graphics.Rectangle rcClose = closer.bounds();
			redraw(rcClose.x, rcClose.y, rcClose.width, rcClose.height, false);
		}

		private void updateMove(final MouseEvent event) {
			if (!panning)
				return;

			if (LOG.isDebugEnabled()) {
				LOG.debug("Image move from panner: " + event);
			}
			// The outline's location relative to the image origin, divided by the relative scale,
			// becomes the image offset, negated for moveImage.
			Point position = rcProject.getLocation();
			final Point origin = getOrigin();
			position.translate(-origin.x, -origin.y);
			Scale scale = imageProvider().getRelativeScale(role);
			position = scale.divide(position);
			getImageFacade().moveImage(-position.x, -position.y);
		}
	}

	private static final Logger LOG = LoggerFactory
			.getLogger(ImagePanner.class);

	/**
	 * Probed once in the constructor with a temporary GC; paint skips the dimming when false.
	 */
	boolean canAlpha = true;

	CloseRenderer closer;

	private final MouseHandler onMouse;

	private Border outlineMove;

	private Border outlineStill;

	private boolean panning = false;

	/**
	 * Projection in control coordinates, reloaded on each press and moved by drags.
	 */
	private Rectangle rcProject = new Rectangle(0, 0, 0, 0);

	public ImagePanner(Composite parent, Role role, int style,
			IVerticalScrollBarOwner ownerSB) {
		super(parent, role, style, true, ownerSB);

		outlineStill = new BorderDoubleLine(getDisplay(), 2, 1, 0, 0);
		outlineMove = new BorderDoubleLine(getDisplay(), 2, 7, 0, 0);

		onMouse = new MouseHandler();
		addMouseListener(onMouse);
		addMouseMoveListener(onMouse);
		addMouseTrackListener(onMouse);

		final GC gc = new GC(this);
		try {
			canAlpha = SwtUtil.canAlpha(gc);
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Shifts the provider's visible rect by the origin into control coordinates and clips it to
	 * the client rect; with no overlap the result is empty, which paint tests.
	 */
	private Rectangle computeProjectionBounds() {
		Rectangle rcProject = imageProvider().getVisibleRect(role);
		final Point origin = getOrigin();
		rcProject.translate(origin.x, origin.y);
		final Rectangle rcClient = getClientRect();
		rcProject = rcProject.intersection(rcClient);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Projection " + rcProject);
		}

		return rcProject;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Nulled after disposal so a second dispose does not release them again.
		if (outlineStill != null) {
			outlineStill.dispose();
			outlineStill = null;
		}
		if (outlineMove != null) {
			outlineMove.dispose();
			outlineMove = null;
		}
	}

	@Override
	IImageRenderProviderPanner imageProvider() {
		return (IImageRenderProviderPanner) super.imageProvider();
	}

	public void move(int dx, int dy) {
		final Rectangle rcMain = SwtGeometryUtil.rectSwt2Awt(getParent()
				.getClientArea());
		
		if (rcMain.isEmpty()) {
			return;
		}

		org.eclipse.swt.graphics.Rectangle rcPanner=getBounds();
		// Clamps to the parent's client area; e.g. parent width 800, panner width 200, x 590 and
		// dx 30 gives min(620, 600) = 600.
		int x = Math.max(rcMain.x, Math.min(rcPanner.x + dx, rcMain.x + rcMain.width - rcPanner.width));
		int y = Math.max(rcMain.y, Math.min(rcPanner.y + dy, rcMain.y + rcMain.height - rcPanner.height));
		if (x == rcPanner.x && y == rcPanner.y) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Cannot move panner to : " + x + "x" + y 
						+ " canvas=" + rcMain + ", panner=" + rcPanner);
			}
			return;
		}
		
		setLocation(x, y);

		final org.eclipse.swt.graphics.Rectangle rcImage = getParent().getClientArea();
		final org.eclipse.swt.graphics.Point ptSize = getSize();
		final Point ptDefault = new Point(rcImage.width - ptSize.x, rcImage.height - ptSize.y - 15);
		// Docked means within 5 pixels of the bottom-right default spot; e.g. parent 800x600 and
		// panner 200x150 give default 600,435, so x > 595 and y > 430 dock.
		final boolean dockPanner = x > ptDefault.x - 5 && y > ptDefault.y - 5;
		getImageFacade().setDockPanner(dockPanner);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Move panner to : " + x + "x" + y 
					+ " canvas=" + rcMain + ", panner=" + rcPanner);
		}
	}

	@Override
	protected void paint(final GC gc) {
		try {
			if (!hasImage()) {
				return;
			}

			super.paint(gc);
			
			closer.drawClose(gc, getDisplay());

			// While dragging, the moved outline and the still outline from the provider are both
			// drawn.
			if (panning && !rcProject.isEmpty()) {
				outlineMove.paintBorder(this, gc, rcProject);
			}

			final Rectangle rcProjStill = computeProjectionBounds();
			if (rcProjStill.isEmpty()) {
				return;
			}
			outlineStill.paintBorder(this, gc, rcProjStill);

			if (canAlpha) {
				// Darken the parts of the panner image which are not in the
				// projection
				final int oldAlpha = gc.getAlpha();
				final Color oldColor = gc.getBackground();
				gc.setAlpha(80);
				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

				final Rectangle rcImage = imageBounds();

				// Inner is image minus projection, outer is client area minus image; both are
				// native resources, so they are freed in finally.
				final Region rgnInner = new Region(getDisplay());
				final Region rgnOuter = new Region(getDisplay());
				try {
					rgnInner.add(rcImage.x, rcImage.y, rcImage.width,
							rcImage.height);
					rgnInner.subtract(rcProjStill.x, rcProjStill.y,
							rcProjStill.width, rcProjStill.height);

					gc.setClipping(rgnInner);
					gc.fillRectangle(rcImage.x, rcImage.y, rcImage.width,
							rcImage.height);

					// Tint the rounded outer client area, subtracting the
					// image rect so it does not draw over the picture.
					final org.eclipse.swt.graphics.Rectangle rcOuterClient = getOutermostClientArea();
					rgnOuter.add(rcOuterClient);
					rgnOuter.subtract(rcImage.x, rcImage.y, rcImage.width,
							rcImage.height);

					gc.setAlpha(30); // Lighter than the interior darkening
					gc.setClipping(rgnOuter);
					gc.setBackground(getDisplay().getSystemColor(
							SWT.COLOR_BLUE));
					gc.fillRoundRectangle(rcOuterClient.x, rcOuterClient.y,
							rcOuterClient.width, rcOuterClient.height,
							Const.ARC_M.x, Const.ARC_M.y);
				} finally {
					rgnInner.dispose();
					rgnOuter.dispose();
				}

				// Restored so later drawing on this GC is not clipped, tinted or translucent.
				gc.setClipping((Region) null);
				gc.setBackground(oldColor);
				gc.setAlpha(oldAlpha);
			}
		} catch (Throwable ex) {
			LOG.error("Error painting panner " + this, ex);
		}
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		// Recreated on each resize as a 16x16 box with a 3 pixel right margin; e.g. width 200 puts
		// it at x 181, y 6.
		closer=new CloseRenderer(new org.eclipse.swt.graphics.Rectangle(
				width-16-3, 6,
				16, 16));
	}
}
