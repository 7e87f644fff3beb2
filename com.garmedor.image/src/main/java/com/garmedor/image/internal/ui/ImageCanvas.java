/*
 * Shows one role's image in a scrollable SWT canvas. A single inner handler turns mouse, keyboard,
 * wheel, resize and scroll-bar events into image facade calls that move or zoom the image. A
 * left-button drag either moves the swipe divider, when pressed on it, or pans by shifting the
 * origin by each mouse delta. The handler and canvas share the divider state set by
 * setSwipeDividerState and the pan cursor, which is created on press and disposed on release or
 * dispose. A debug overlay renderer is added when a system property is set.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.script.Role;
import com.garmedor.interfaces.IVerticalScrollBarOwner;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.awt.Dimension;
import java.awt.Point;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

public class ImageCanvas extends ImageCanvasBase {

	private static final Logger LOG = LoggerFactory.getLogger(ImageCanvas.class);

	/**
	 * Read once when the class loads, so the property must already be "true" at that point;
	 * setting it later has no effect.
	 */
	private static final boolean DEBUG_OVERLAY =
			Boolean.getBoolean("dw.image.overlay.debug");

	/** Debug renderer that outlines the visible image area and labels it. */
	private static final class DebugOverlayRenderer implements IOverlayRenderer {
		@Override
		public void paint(ImageOverlayContext context, GC gc) {
			java.awt.Rectangle vis = context.visibleImageRect();
			if (vis.isEmpty()) return;
			Color cyan = gc.getDevice().getSystemColor(SWT.COLOR_CYAN);
			// Solid border
			gc.setForeground(cyan);
			// SWT outlines width plus one pixels, so subtracting one keeps the border inside vis;
			// a 100x50 area is outlined from x to x+99.
			gc.drawRectangle(vis.x, vis.y, vis.width - 1, vis.height - 1);
			// Light tint
			if (context.canAlpha) {
				// Alpha 40 of 255 gives a faint tint, and the one-pixel inset keeps the fill
				// inside the border.
				gc.setAlpha(40);
				gc.setBackground(cyan);
				gc.fillRectangle(vis.x + 1, vis.y + 1, vis.width - 2, vis.height - 2);
			}
			// Label: role / origin / scale
			String scaleStr = context.scale != null ? context.scale.toString() : "?";
			String info = context.role + "  o=" + context.origin.x + "," + context.origin.y
					+ "  s=" + scaleStr;
			// The label is drawn nearly opaque, and the transparent flag leaves the tinted
			// background under the text.
			gc.setAlpha(220);
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
			gc.drawString(info, vis.x + 4, vis.y + 4, true);
		}
	}

	private Cursor panCursor = null;

	SwipeDividerState swipeDividerState;
	public ImageCanvas(Composite parent, Role role, int style, IVerticalScrollBarOwner ownerSB) {
		// Both scroll bars are always requested, and NO_BACKGROUND stops SWT from clearing the
		// area before each paint.
		super(parent, role, style | SWT.V_SCROLL | SWT.H_SCROLL | SWT.NO_BACKGROUND, false, ownerSB);

		setBackground(getDisplay().getSystemColor(SWT.COLOR_BLUE));

		// One handler instance serves every listener, so drag state such as ptLast,
		// draggingDivider and oldCursor is shared between mouseDown, mouseMove and mouseUp.
		EventHandler onEvent = new EventHandler();
		addMouseListener(onEvent);
		addMouseMoveListener(onEvent);
		addMouseTrackListener(onEvent);
		addMouseWheelListener(onEvent);
		addKeyListener(onEvent);
		addControlListener(onEvent);

		getHorizontalBar().addSelectionListener(onEvent);
		getVerticalBar().addSelectionListener(onEvent);

		if (DEBUG_OVERLAY) {
			addOverlayRenderer(new DebugOverlayRenderer());
		}
	}

	@Override
	public void dispose() {
		if (panCursor != null && !panCursor.isDisposed()) {
			panCursor.dispose();
			panCursor = null;
		}
		super.dispose();
	}

	/**
	 * Returns true when there is no image; otherwise both display dimensions must fit, so an
	 * 800x600 image in an 800x599 client area is not fitting.
	 */
	public boolean isImageFitting() {
		if (!hasImage()) {
			return true;
		}
		final Dimension imgSize = imageProvider().displaySize(role);
		final Rectangle rcClient = getClientArea();
		if (imgSize.width <= rcClient.width && imgSize.height <= rcClient.height) {
			return true;
		}
		return false;
	}

	/**
	 * Until this is set, hitDivider and updateDividerHover return early, so every left press pans.
	 */
	void setSwipeDividerState(SwipeDividerState state) {
		swipeDividerState = state;
	}

	private class EventHandler implements MouseListener, MouseMoveListener, MouseTrackListener,
	KeyListener, MouseWheelListener, ControlListener, SelectionListener {

		/**
		 * Pixels the origin shifts per arrow key press.
		 */
		private static final int MOVE_AMOUNT = 30;
		private static final boolean TRACE = false;

		private Cursor oldCursor = null;
		/**
		 * Last mouse position while panning; non-null means a pan is in progress.
		 */
		private Point ptLast = null;

		/** True while the user is dragging the overlay swipe divider. */
		private boolean draggingDivider = false;

		@Override
		public void controlMoved(ControlEvent e) {
		}

		@Override
		public void controlResized(ControlEvent e) {
			IImageFacade facade = getImageFacade();
			if (facade != null) {
				getImageFacade().canvasSizeChanged();
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {

			char keyChar = e.character;
			int xDif = 0, yDif = 0, zoomDif = 0;

			// Each arrow adds MOVE_AMOUNT to one origin coordinate: up adds 30 to y, down
			// subtracts 30.
			switch (e.keyCode) {
			case SWT.ARROW_UP:
				yDif = MOVE_AMOUNT;
				break;

			case SWT.ARROW_DOWN:
				yDif = -MOVE_AMOUNT;
				break;

			case SWT.ARROW_LEFT:
				xDif = MOVE_AMOUNT;
				break;

			case SWT.ARROW_RIGHT:
				xDif = -MOVE_AMOUNT;
				break;
			}

			// Zoom and redraw keys are checked only when no arrow key was pressed; doit is cleared
			// so the handled key is not processed further.
			if (xDif == 0 && yDif == 0) {

				if (keyChar == '+') {
					zoomDif = 1;
				}
				else
					if (keyChar == '-') {
						zoomDif = -1;
					}

				if (zoomDif != 0) {
					e.doit = false;
					if (zoomDif == 1) {
						getImageFacade().zoomIn(true);
					}
					else {
						getImageFacade().zoomIn(false);
					}
				}
				else if (keyChar == 'r') {
					redraw();
				}
			}
			else {
				e.doit = false;
				Point point = getOrigin();
				getImageFacade().moveImage(point.x + xDif, point.y + yDif);
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void mouseDoubleClick(MouseEvent event) {
			if (event.button == 1) {
				// With MOD1 held, a double click zooms to actual size instead of moving the image
				// to (0, 0).
				if ((event.stateMask & SWT.MOD1) != 0) {
					getImageFacade().zoomTo(Zoom.ACTUAL_SIZE);
				}
				else {
					// Move image so its top-left corner is at (0, 0).
					getImageFacade().moveImage(0, 0);
				}
			}
		}

		@Override
		public void mouseDown(MouseEvent event) {

			setFocus();

			if (event.button == 1 && hasImage()) {
				// The previous cursor is saved before either drag kind so mouseUp can restore it
				// after a pan.
				oldCursor = getCursor();

					// A press on the divider starts a divider drag and leaves ptLast null, so
					// mouseMove does not also pan.
					if (hitDivider(event.x, event.y)) {
						draggingDivider = true;
						swipeDividerState.setDividerHover(true);
						swipeDividerState.setDividerDragging(true);
						setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
					}
					else {
						if (panCursor == null) {
							Image imageCursor = ImageCache.getImage(ImageConst.PANNER_CURSOR());
							ImageData imageData = imageCursor.getImageData();
							// The hotspot is the cursor image's top-left pixel.
							panCursor = new Cursor(
									getDisplay(), imageData, 0, 0);
						}
						setCursor(panCursor);
						ptLast = new Point(event.x, event.y);
					}
	
				}
			}
		

		@Override
		public void mouseMove(MouseEvent event) {
			if (draggingDivider && swipeDividerState != null) {
				java.awt.Rectangle image = imageBounds();
				// A zero-width image leaves the divider position unchanged.
				if (image.width > 0) {
					swipeDividerState.setPosition(
						SwipeDividerState.positionFromX(image, event.x));
				}
			}
			else {
				updateDividerHover(event.x, event.y);
			}
			// The origin moves by the delta since the last event, then ptLast advances so deltas
			// never accumulate; with ptLast (100,100), event (110,95) and origin (0,0), the image
			// moves to (10,-5).
			if (ptLast != null) {
				Point ptOrigin = getOrigin();
				ptOrigin.x += event.x - ptLast.x;
				ptOrigin.y += event.y - ptLast.y;
				getImageFacade().moveImage(ptOrigin.x, ptOrigin.y);

				ptLast.x = event.x;
				ptLast.y = event.y;

			}
		}

		@Override
		public void mouseScrolled(MouseEvent e) {

			setFocus();

			// With MOD1 held, any nonzero count zooms one step, in for positive counts and out for
			// negative ones.
			if ((e.stateMask & SWT.MOD1) != 0) {
				// Any part of the scroll amount changes zoom by one step.
				if (e.count != 0) {
					getImageFacade().zoomIn(e.count > 0);
				}
			}
			else {

				final Point origin = getOrigin();

				// The wheel count is scaled by the owner's vertical bar increment; count 3 with
				// increment 10 gives 30. The image moves only when MOD2 is also held.
				final int delta = e.count * ownerSB.verticalScrollBar().getIncrement();

				// With MOD2 held, the wheel scrolls horizontally.
				int wheelModifier = SWT.MOD2;
				if ((e.stateMask & wheelModifier) != 0) {
					getImageFacade().moveImage(origin.x + delta, origin.y);
				}
			}
		}

		@Override
		public void mouseUp(MouseEvent event) {
			if ( event.button == 1) {
				// Release ends whichever drag began: a divider drag refreshes the hover cursor,
				// while a pan restores the saved cursor and disposes panCursor so the next press
				// recreates it.
				if (draggingDivider) {
					draggingDivider = false;
					if (swipeDividerState != null) {
						swipeDividerState.setDividerDragging(false);
					}
					updateDividerHover(event.x, event.y);
				}
				else {
					setCursor(oldCursor);
					if (panCursor != null) {
						panCursor.dispose();
						panCursor = null;
					}
					ptLast = null;
				}
			}
		}
		
		@Override
		public void mouseEnter(MouseEvent e) {
		}
		
		@Override
		public void mouseExit(MouseEvent e) {
			// Leaving the canvas clears hover and dragging on the shared state, but resets the
			// cursor only when no drag is in progress.
			if (swipeDividerState != null) {
				swipeDividerState.setDividerHover(false);
				swipeDividerState.setDividerDragging(false);
			}
			if (!draggingDivider && ptLast == null) {
				setCursor(null);
			}
		}
		
		@Override
		public void mouseHover(MouseEvent e) {
		}

		/**
		 * Tests the mouse against the divider at its current position within the image bounds.
		 */
		private boolean hitDivider(int mouseX, int mouseY) {
			if (swipeDividerState == null) return false;
			java.awt.Rectangle image = imageBounds();
			return OverlaySwipeDividerAffordance.hit(
					image, swipeDividerState.getPosition(), mouseX, mouseY);
		}

		private void updateDividerHover(int mouseX, int mouseY) {
			if (swipeDividerState == null) return;
			java.awt.Rectangle image = imageBounds();
			boolean near = OverlaySwipeDividerAffordance.hit(
					image, swipeDividerState.getPosition(), mouseX, mouseY);
			swipeDividerState.setDividerHover(near);
			// The cursor changes only outside a drag, so the pan or resize cursor stays in place
			// while dragging.
			if (!draggingDivider && ptLast == null) {
				setCursor(near
						? getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE)
						: null);
			}
		}

		private void scroll(ScrollBar sb) {

			if (!hasImage()) {
				return;
			}

			// The selection is negated to give the origin on that axis; a horizontal selection of
			// 120 moves the image to (-120, origin.y), keeping the other coordinate.
			boolean horizontal = sb == getHorizontalBar();
			Point origin		= getOrigin();
			int selection		= sb.getSelection();
			if (horizontal) {
				getImageFacade().moveImage(-selection, origin.y);
			}
			else {
				getImageFacade().moveImage(origin.x, -selection);
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Only scroll-bar selections move the image; other selection sources are ignored.
			if (e.widget instanceof ScrollBar) {
				scroll((ScrollBar) e.widget);
			}
		}
		
	}
	
}
