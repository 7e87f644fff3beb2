/*
 * Floating canvas that paints a run icon and lets the user either run the script or drag the icon
 * around. A left press followed by a release inside the canvas calls onRun. If the pointer moves
 * past the drag threshold first, the press becomes a drag instead: the canvas moves inside the
 * parent's client area, and the host is told whether it now sits near the bottom-right spot. The
 * hovered, pressed and dragging flags are set by the mouse handler and read by paint, which
 * chooses the circle, alpha and scale from them.
 */
package com.garmedor.internal.script.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.theme.ThemeBoss;
import com.norvabex.ui.swt.SwtUtil;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Floating canvas that paints the run icon with subtle hover/pressed scaling
 * over a soft theme-neutral circle, tracks mouse enter/exit/move/up, and drags
 * itself around within the parent client area.
 */
public class ScriptRunOverlay extends Canvas {
	/** Total hit area of the overlay.*/
	public static final int HIT_SIZE = 44;

	/** Logical icon slot inside the hit area, centered.*/
	private static final int ICON_SIZE = 32;

	/**
	 * Diameter of the shaded circle drawn behind the icon, centered on the icon's center.
	 */
	private static final int HOVER_CIRCLE = 36;
	private static final float SCALE_HOVER = 1.03f;
	private static final float SCALE_PRESSED = 0.96f;
	/** Threshold in pixels past which a left-button press-move becomes a drag.*/
	private static final int DRAG_THRESHOLD = 4;

	private final Runnable onRun;
	private final ScriptRunOverlayHost host;
	/**
	 * One handler instance is registered as mouse, move and track listener, so all three share the
	 * drag and hover flags.
	 */
	private final MouseHandler onMouse = new MouseHandler();

	private boolean hovered;
	private boolean pressed;
	private boolean dragging;
	/**
	 * ptDragStart is in canvas coordinates and is used only for the threshold test. ptOldLoc is in
	 * display coordinates because the canvas moves under the pointer while dragging.
	 */
	private Point ptDragStart;
	private Point ptOldLoc;
	/**
	 * Pixel slack for the dock test in move.
	 */
	private final int DOCK_DISTANCE = 5;

	public ScriptRunOverlay(Composite parent, int style, Runnable onRun, ScriptRunOverlayHost host) {
		super(parent, style | SWT.TRANSPARENT | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		this.onRun = onRun;
		this.host = host;
		setSize(HIT_SIZE, HIT_SIZE);

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
		addMouseListener(onMouse);
		addMouseMoveListener(onMouse);
		addMouseTrackListener(onMouse);

		createToolTip();
	}

	private void createToolTip() {
		ToolTip toolTip = new DefaultToolTip(this) {
			protected String getText(Event event) {
				return "Execute Script"; //$NON-NLS-1$
			}
		};
		// A zero delay shows the tooltip at once, offset 8 by 16 pixels from the pointer.
		toolTip.setPopupDelay(0);
		toolTip.setShift(new Point(8, 16));
	}

	/**
	 * Clamps the new position into the parent's client area. Example: area 400x300 at 0,0, overlay
	 * at x=350, dx=20; min(370, 400-44=356) gives x=356.
	 */
	public void move(int dx, int dy) {
		Rectangle rcMain = getParent().getClientArea();
		if (rcMain.isEmpty())
			return;
		Rectangle rcOverlay = getBounds();

		int x = Math.max(rcMain.x, Math.min(rcOverlay.x + dx, rcMain.x + rcMain.width - rcOverlay.width));
		int y = Math.max(rcMain.y, Math.min(rcOverlay.y + dy, rcMain.y + rcMain.height - rcOverlay.height));
		// When pushing against an edge the clamped position is unchanged, so the overlay is not
		// relocated and the host is not notified.
		if (x == rcOverlay.x && y == rcOverlay.y)
			return; // no change

		setLocation(x, y);

		Rectangle rcClient = getParent().getClientArea();
		Point ptSize = getSize();
		Point ptDefault = new Point(rcClient.width - ptSize.x, rcClient.height - ptSize.y - 15);
		// Example: area 400x300 gives ptDefault (356, 241), so dock is true only when x > 351 and
		// y > 236.
		boolean dock = x > ptDefault.x - DOCK_DISTANCE && y > ptDefault.y - DOCK_DISTANCE;
		host.setDockRunOverlay(dock);
	}

	private void paint(GC gc) {
		// With no usable icon, nothing is painted, not even the hover circle.
		Image icon = ImageCache.getImage(ImageConst.PLAY_FILLED_ACCENT_32());
		if (icon == null || icon.isDisposed())
			return;

		Rectangle client = getClientArea();
		int iconW = Math.min(ICON_SIZE, icon.getBounds().width);
		int iconH = Math.min(ICON_SIZE, icon.getBounds().height);
		// Example: a 44x44 client area with a 32x32 icon gives iconX = iconY = 6 and a center of
		// 22,22.
		int iconX = client.x + (client.width - iconW) / 2;
		int iconY = client.y + (client.height - iconH) / 2;
		int cx = iconX + iconW / 2;
		int cy = iconY + iconH / 2;

		// The circle is painted before the icon so it lies beneath it.
		if (hovered || pressed) {
			paintHoverCircle(gc, cx, cy);
		}

		// Pressed takes precedence over hovered.
		float scale = pressed ? SCALE_PRESSED : (hovered ? SCALE_HOVER : 1.0f);
		int oldAlpha = gc.getAlpha();
		if (pressed) {
			gc.setAlpha(255);
		} else if (hovered) {
			gc.setAlpha(255);
		} else if (SwtUtil.canAlpha(gc)) {
			gc.setAlpha(235);
		}

		Transform transform = null;
		// Translate, scale, translate back scales about (cx, cy). Example: pressed at 0.96 maps
		// x=6 to 22 + (6 - 22) * 0.96 = 6.64, so the icon shrinks toward its center.
		if (scale != 1.0f) {
			transform = new Transform(getDisplay());
			transform.translate(cx, cy);
			transform.scale(scale, scale);
			transform.translate(-cx, -cy);
			gc.setTransform(transform);
		}

		gc.drawImage(icon, iconX, iconY);

		if (transform != null) {
			// The transform is cleared from the GC before it is disposed.
			gc.setTransform(null);
			transform.dispose();
		}
		gc.setAlpha(oldAlpha);
	}

	private void paintHoverCircle(GC gc, int cx, int cy) {
		int x = cx - HOVER_CIRCLE / 2;
		int y = cy - HOVER_CIRCLE / 2;

		Color oldBg = gc.getBackground();
		int oldAlpha = gc.getAlpha();
		boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();

		// With alpha, a faint translucent fill is used; otherwise an opaque shadow color stands in
		// for it.
		if (SwtUtil.canAlpha(gc)) {
			gc.setAlpha(dark ? 32 : 28);
			gc.setBackground(getDisplay().getSystemColor(dark ? SWT.COLOR_WHITE : SWT.COLOR_WIDGET_LIGHT_SHADOW));
			gc.fillOval(x, y, HOVER_CIRCLE, HOVER_CIRCLE);
			gc.setAlpha(oldAlpha);
		} else {
			gc.setBackground(getDisplay().getSystemColor(
					dark ? SWT.COLOR_WIDGET_NORMAL_SHADOW : SWT.COLOR_WIDGET_LIGHT_SHADOW));
			gc.fillOval(x, y, HOVER_CIRCLE, HOVER_CIRCLE);
		}
		gc.setBackground(oldBg);
	}

	/** Receives the docking state of the {@link ScriptRunOverlay} after it is dragged.*/
	public interface ScriptRunOverlayHost {
		/**
		 * Called after each drag step that actually changes the location.
		 */
		void setDockRunOverlay(boolean dock);
	}

	private final class MouseHandler implements MouseListener, MouseMoveListener, MouseTrackListener {
		public void mouseDoubleClick(MouseEvent e) {
			// single click is the only run gesture; ignore double-clicks.
		}

		public void mouseDown(MouseEvent e) {
			if (e.button != 1)
				return;
			// Each new press starts as a click; it becomes a drag only once the pointer passes the
			// threshold.
			dragging = false;
			ptDragStart = new Point(e.x, e.y);
			pressed = true;
			redraw();
			ptOldLoc = toDisplay(e.x, e.y);
		}

		public void mouseUp(MouseEvent e) {
			if (e.button != 1)
				return;
			pressed = false;
			redraw();
			// Releasing after a drag consumes the gesture, so onRun is not called.
			if (dragging) {
				dragging = false;
				ptOldLoc = null;
				ptDragStart = null;
				return;
			}
			ptOldLoc = null;
			ptDragStart = null;

			// A release outside the canvas without a drag does not run.
			if (getClientArea().contains(e.x, e.y)) {
				onRun.run();
			}
		}

		public void mouseMove(MouseEvent e) {
			// Both points are non-null only between a left press and its release.
			if (ptOldLoc != null && ptDragStart != null) {
				if (!dragging) {
					int dx = e.x - ptDragStart.x;
					int dy = e.y - ptDragStart.y;
					// The comparison is strict: 5 pixels on either axis starts a drag, 4 does not.
					// Once started, the drag lasts until release.
					if (Math.abs(dx) > DRAG_THRESHOLD || Math.abs(dy) > DRAG_THRESHOLD)
						dragging = true;
				}
				if (dragging) {
					Point ptLocation = toDisplay(e.x, e.y);
					// The delta is taken since the previous step, so move receives increments
					// rather than the total offset.
					int dx = ptLocation.x - ptOldLoc.x;
					int dy = ptLocation.y - ptOldLoc.y;
					if (dx != 0 || dy != 0) {
						ptOldLoc.x = ptLocation.x;
						ptOldLoc.y = ptLocation.y;
						move(dx, dy);
					}
				}
			}
			updateHoverCursor(e.x, e.y);
		}

		public void mouseEnter(MouseEvent e) {
			hovered = true;
			updateHoverCursor(e.x, e.y);
			redraw();
		}

		public void mouseExit(MouseEvent e) {
			hovered = false;
			// Clearing pressed keeps the shrunken look from sticking after the pointer leaves.
			pressed = false;
			setCursor(null);
			redraw();
		}

		public void mouseHover(MouseEvent e) {
		}

		private void updateHoverCursor(int x, int y) {
			// The hand cursor shows only while the pointer is inside the client area.
			if (getClientArea().contains(x, y)) {
				setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			} else {
				setCursor(null);
			}
		}
	}
}
