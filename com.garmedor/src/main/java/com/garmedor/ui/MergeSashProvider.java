/*
 * Turns mouse drags and double-clicks on a divider control of a diff view into split ratios. A
 * press records the control's offsets inside its parent and the pointer position. A move or
 * release turns the drag into new before/after sizes, writes the ratio into a one-element float
 * array kept in the control's data, then lays out the owner's composite again. A plain Sash is
 * resized once on release; any other control is resized on every move while the button is held.
 */
package com.garmedor.ui;

import com.garmedor.internal.GarmeDorPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;

public class MergeSashProvider extends MouseAdapter implements MouseMoveListener {

	private static final String _PREFIX = MergeSashProvider.class.getName();
	public static final float DEFAULT_2_WAY_SPLIT_RATIO = 0.5f;
	public static final float DEFAULT_3_WAY_SPLIT_RATIO = 0.333f;
	/**
	 * Data keys under which a control may hold a float[] whose first slot is the ratio;
	 * setSplitRatio writes only when such an array is found.
	 */
	public static final String H_SPLIT_RATIO = _PREFIX + ".horizontalSplitRatio";
	public static final String V_SPLIT_RATIO = _PREFIX + ".verticalSplitRatio";

	private Control control;
	private final int direction;
	private final boolean liveResize;
	private final DiffView owner;
	private boolean mouseDown;
	private int x;
	private int y;
	private int width1;
	private int width2;
	private int height1;
	private int height2;
	/**
	 * Zero until setDefaultHorizontalSplitRatio is called; any value below 0.01 makes a
	 * double-click fall back to the 2-way or 3-way default.
	 */
	private float defaultHorizontalSplitRatio;

	public MergeSashProvider(final DiffView owner, Control control, int direction) {
		this.owner = owner;
		this.control = control;
		this.direction = direction;
		// A Sash is resized only in mouseUp, while other controls are resized on each mouseMove
		// during a drag.
		this.liveResize = !(control instanceof Sash);
		this.control.addMouseListener(this);
		this.control.addMouseMoveListener(this);
		this.control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Once cleared, setSplitRatio does nothing for this widget.
				MergeSashProvider.this.control = null;
			}
		});
	}

	public void mouseDoubleClick(MouseEvent e) {
		if ((direction & SWT.HORIZONTAL) != 0) {
			float horizontalSplitRatio = defaultHorizontalSplitRatio;
			// With no default set (0), a three-way view gets 0.333 and a two-way view gets 0.5.
			if (horizontalSplitRatio < 0.01) {
				horizontalSplitRatio = owner.isThreeWay() ? DEFAULT_3_WAY_SPLIT_RATIO : DEFAULT_2_WAY_SPLIT_RATIO;
			}
			setSplitRatio(control, SWT.HORIZONTAL, horizontalSplitRatio);
		}
		if ((direction & SWT.VERTICAL) != 0) {
			// The vertical split always returns to a third, whatever the view type.
			setSplitRatio(control, SWT.VERTICAL, DEFAULT_3_WAY_SPLIT_RATIO);
		}
		((Composite) owner.getControl()).layout(true);
	}

	public void mouseDown(MouseEvent event) {
		// Both the control and its parent are mapped to display coordinates so that their
		// difference gives width1/height1 as the space before the control; width2/height2 is what
		// is left of the parent after the control.
		Point controlLocation = control.getParent().toDisplay(control
				.getLocation());
		Control west = control.getParent();
		if (west != null) {
			Point westLocation = west.getParent().toDisplay(west.getLocation());
			width1 = controlLocation.x - westLocation.x;
		} else {
			width1 = 0;
		}
		width2 = control.getParent().getSize().x - control.getSize().x
				- width1;

		Control north = control.getParent();
		if (north != null) {
			Point northLocation = north.getParent()
					.toDisplay(north.getLocation());
			height1 = controlLocation.y - northLocation.y;
		} else {
			height1 = 0;
		}
		height2 = control.getParent().getSize().y - control.getSize().y
				- height1;

		x = event.x;
		y = event.y;
		mouseDown = true;
	}

	public void mouseMove(MouseEvent e) {
		// set cursor
		setCursor();

		// resize
		if (mouseDown && liveResize) {
			resize(e);
		}
	}

	public void mouseUp(MouseEvent event) {
		mouseDown = false;
		if (!liveResize) {
			resize(event);
		}
	}

	private void resize(MouseEvent event) {
		int deltaX = event.x - x;
		int deltaY = event.y - y;
		// Both sides must stay wider than one pixel: width1 100, width2 200 and deltaX 20 give 120
		// and 180, so the ratio is 120/300 = 0.4. A drag that would leave either side at 1 or less
		// skips this axis entirely.
		if (width1 + deltaX > 1 && width2 - deltaX > 1) {
			width1 += deltaX;
			width2 -= deltaX;

			if ((direction & SWT.HORIZONTAL) != 0) {
				setSplitRatio(control, SWT.HORIZONTAL, (float) width1 / (width1 + width2));
			}
		}
		if (height1 + deltaY > 1 && height2 - deltaY > 1) {
			height1 += deltaY;
			height2 -= deltaY;

			if ((direction & SWT.VERTICAL) != 0) {
				setSplitRatio(control, SWT.VERTICAL, (float) height1 / (height1 + height2));
			}
		}
		((Composite) owner.getControl()).layout(true);
		control.getDisplay().update();
	}

	private void setCursor() {
		if (control instanceof Sash) {
			return;
		}
		// The owner's orientation is swapped, so a horizontal layout gets a north-south cursor and
		// a vertical one gets east-west. Both bits together give the four-way cursor; any other
		// value throws.
		int orientation = owner.getOrientation();
		if (orientation == SWT.HORIZONTAL) {
			orientation = SWT.VERTICAL;
		} else if (orientation == SWT.VERTICAL) {
			orientation = SWT.HORIZONTAL;
		}
		int swtCursor = 0;
		switch (orientation) {
		case SWT.HORIZONTAL:
			swtCursor = SWT.CURSOR_SIZEWE;
			break;
		case SWT.VERTICAL:
			swtCursor = SWT.CURSOR_SIZENS;
			break;
		case SWT.HORIZONTAL | SWT.VERTICAL:
			swtCursor = SWT.CURSOR_SIZEALL;
			break;
		default:
			throw new IllegalArgumentException();
		}
		control.setCursor(GarmeDorPlugin.getDefault().getCursorRegistry().getCursor(swtCursor));
	}

	public void setDefaultHorizontalSplitRatio(float defaultHorizontalSplitRatio) {
		this.defaultHorizontalSplitRatio = defaultHorizontalSplitRatio;
	}

	private void setSplitRatio(Control control, int direction, float ratio) {
		if (control != null) {
			// The array is changed in place, so any holder of the same array sees the new ratio;
			// if the key holds no float[], nothing happens.
			Object data = control.getData(direction == SWT.VERTICAL ? V_SPLIT_RATIO : H_SPLIT_RATIO);
			if (data instanceof float[]) {
				((float[]) data)[0] = ratio;
			}
		}
	}
}
