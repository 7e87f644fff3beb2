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

/**
 * {@link DiffView}'s internal class to resize panes i.e. the
 * {@link DiffControl}s, or - if thats not visible, the {@link Sash}es which
 * live side-by-side a {@link DiffControl}.
 *
 * Although it would be preferred to implement that feature using
 * {@link SashForm} we do it by this workaround in order to have all
 * responsibilities centralized by {@link DiffView}, although all panes to be
 * resized in turn belong to {@link DiffView} i.e. have (some) {@link Sash}es as
 * their ancestors. The seemingly simple approach may become a show-stopper when
 * it comes to deal with multiple panes and sashes in different hierarchical
 * positions.
 */
public class SashMouseListener extends MouseAdapter implements MouseMoveListener {

	private static final String _PREFIX = SashMouseListener.class.getName();

	/**
	 * Initial splitter positions of two-way - i.e. optionally three-way views -
	 * vertically and horizontally.
	 */
	public static final float DEF_SPLIT_RATIO_2_WAY = 0.5f;

	/**
	 * Initial relative position of the first sash in a three-way horizontally
	 * stacked reconciliation view relative to the one appearing left.
	 */
	public static final float DEF_SPLIT_RATIO_3_WAY = .333f;

	/**
	 * Data key to identify the panes horizontal split ratio
	 */
	public static final String H_SPLIT_RATIO = _PREFIX + ".hSplitRatio";

	/**
	 * Data key to identify the panes vertical split ratio
	 */
	public static final String V_SPLIT_RATIO = _PREFIX + ".vSplitRatio";

	private Control control;
	private final int direction;
	private final DiffView dView;
	private final boolean first;
	private int height1, height2;
	private final boolean liveResize;
	private boolean mouseDown;
	private int oldX, oldY;
	private int width1, width2;

	/**
	 * Main and only constructor.
	 *
	 * @param dView
	 * @param control
	 * @param direction
	 *            {@link SWT#VERTICAL} or {@link SWT#HORIZONTAL}
	 * @param first
	 *            if <code>true</code> this control is first in hierarchy i.e.
	 *            it goes left or on top; determines default sash placement
	 */
	public SashMouseListener(DiffView dView, Control control, int direction, boolean first) {
		this.dView = dView;
		this.control = control;
		this.direction = direction;
		this.first = first;
		// Pane controls resize continuously while dragging. A Sash resizes only once, on mouse-up.
		liveResize = !(this.control instanceof Sash);
		this.control.addMouseListener(this);
		this.control.addMouseMoveListener(this);
		this.control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// The reference is dropped on dispose. Events that arrive after disposal would
				// then hit a null control.
				SashMouseListener.this.control = null;
			}
		});
	}

	private float defaultSplitRatio() {
		// Two-way ratios apply unless the view is three-way and its orientation is not both
		// directions combined. Only in that three-way case do the first and second panes use 0.333
		// and 0.667.
		boolean twoWay = !dView.isOrientation(SWT.HORIZONTAL | SWT.VERTICAL) && dView.isThreeWay() ? false : true;
		return (twoWay)
				? DEF_SPLIT_RATIO_2_WAY
				: first ? DEF_SPLIT_RATIO_3_WAY : (1f - DEF_SPLIT_RATIO_3_WAY);
	};

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// reset the split ratio to default
		if ((direction & SWT.HORIZONTAL) != 0) {
			float defRatio = defaultSplitRatio();
			// This guards against a degenerate default ratio, falling back to the plain three-way
			// or two-way constant.
			if (defRatio < 0.01) {
				defRatio = (dView.isThreeWay()) ? DEF_SPLIT_RATIO_3_WAY : DEF_SPLIT_RATIO_2_WAY;
			}
			setSplitRatio(control, SWT.HORIZONTAL, defRatio);
		}
		if ((direction & SWT.VERTICAL) != 0) {
			setSplitRatio(control, SWT.VERTICAL, defaultSplitRatio());
		}
		((Composite) dView.getControl()).layout(true);
	}

	@Override
	public void mouseDown(MouseEvent e) {
		oldX = e.x;
		oldY = e.y;
		// The control's position relative to its parent's origin gives the leading extent (width1,
		// height1). The trailing extent is what remains of the parent's size, measured when the
		// drag starts.
		Point pt = control.getParent().toDisplay(control.getLocation());
		Control parent = control.getParent();
		if (parent != null) {
			Point pt1 = parent.getParent().toDisplay(parent.getLocation());
			width1 = pt.x - pt1.x;
		} else {
			width1 = 0;
		}

		width2 = control.getParent().getSize().x - control.getSize().x
				- width1;

		parent = control.getParent();
		if (parent != null) {
			Point pt1 = parent.getParent().toDisplay(parent.getLocation());
			height1 = pt.y - pt1.y;
		} else {
			height1 = 0;
		}

		height2 = control.getParent().getSize().y - control.getSize().y
				- height1;
		mouseDown = true;
	}

	@Override
	public void mouseMove(MouseEvent e) {
		setCursor();
		if (!mouseDown) {
			return;
		}

		if (liveResize) {
			resize(e);
		}
	}

	@Override
	public void mouseUp(MouseEvent e) {
		mouseDown = false;
		if (!liveResize) {
			resize(e);
		}
	}

	private void resize(MouseEvent e) {
		// Deltas are measured from the last accepted point, so each live move adds only the
		// offset since the previous event to width1 and height1.
		int x = e.x - oldX;
		int y = e.y - oldY;
		boolean resize = false;
		// A move is accepted only while both sides stay larger than 1 pixel. The ratio is the
		// leading side over the total, so width1 = 300 and width2 = 100 give 0.75.
		if (width1 + x > 1 && width2 - x > 1) {
			width1 = width1 + x;
			width2 = width2 - x;
			oldX = e.x;
			if ((direction & SWT.HORIZONTAL) != 0) {
				setSplitRatio(control, SWT.HORIZONTAL, width1
						/ (float) (width1 + width2));
				resize = true;
			}
		}
		if (height1 + y > 1 && height2 - y > 1) {
			height1 = height1 + y;
			height2 = height2 - y;
			oldY = e.y;
			if ((direction & SWT.VERTICAL) != 0) {
				setSplitRatio(control, SWT.VERTICAL, height1
						/ (float) (height1 + height2));
				resize = true;
			}
		}
		if (resize) {
			((Composite) dView.getControl()).layout(true);
			control.getDisplay().update();
		}
	}

	private void setCursor() {
		if (control instanceof Sash) {
			return;
		}

		int orientation = dView.getOrientation();
		// The view orientation is swapped because panes laid out side by side, labeled VERTICAL
		// here, need a west-east cursor. The combined orientation keeps the default cursor, and
		// any other value throws an exception.
		if (orientation == SWT.HORIZONTAL) {
			orientation = SWT.VERTICAL;
		} else if (orientation == SWT.VERTICAL) {
			orientation = SWT.HORIZONTAL;
		}

		int type = SWT.NONE;
		switch(orientation) {
			case SWT.HORIZONTAL | SWT.VERTICAL: /* both */
				break;
			case SWT.HORIZONTAL: /* next to each other */
				type = SWT.CURSOR_SIZEWE;
				break;
			case SWT.VERTICAL: /* on top of each other */
				type = SWT.CURSOR_SIZENS;
				break;
			default:
				throw new IllegalArgumentException("orientation"); //$NON-NLS-1$
		}
		control.setCursor(GarmeDorPlugin.getDefault().getCursorRegistry().getCursor(type));
	}

	private void setSplitRatio(Control control, int direction, float value) {
		// The ratio is stored in a one-element float array held as control data and updated in
		// place. If no such array is present, nothing changes.
		Object data = control.getData(direction == SWT.VERTICAL ? V_SPLIT_RATIO : H_SPLIT_RATIO);
		if (data instanceof float[]) {
			((float[]) data)[0] = value;
		}
	}

}
