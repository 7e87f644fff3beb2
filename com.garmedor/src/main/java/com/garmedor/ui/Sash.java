/*
 * Provides a draggable divider inside a DeltaView that turns mouse drags into split ratios for the
 * areas on either side of it. A mouse press records the pointer position and the pixel sizes of
 * the regions before and after the divider. Each move while the button is held shifts those sizes
 * and, for each axis listed in its direction set, stores the new ratio and re-lays out the view. A
 * double-click resets those ratios to a default that depends on the view's orientation, on two-way
 * versus three-way mode and on whether this is the first sash. Every stored ratio is also passed
 * to the buddy sash, if one was given.
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.ui.Direction;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

@SuppressWarnings("nls")
public class Sash extends Canvas implements MouseListener, MouseMoveListener {
	/**
	 * The class name serves as a prefix so the H_SPLIT_RATIO and V_SPLIT_RATIO keys are distinct
	 * to this class.
	 */
	private static final String _PREFIX = Sash.class.getName();

	private static final Logger LOG = LoggerFactory.getLogger(Sash.class);

	public final static double DEF_SPLIT_RATIO_2_WAY = .500;
	/**
	 * In three-way mode the first sash defaults to one third; the second uses the .667 literal in
	 * defaultSplitRatio.
	 */
	public final static double DEF_SPLIT_RATIO_3_WAY = .333;
	public static final String H_SPLIT_RATIO = _PREFIX + ".hSplitRatio";
	public final static int MIN_WIDTH = 5;
	/**
	 * width() reports this constant no matter how wide the control actually is.
	 */
	public final static int V_CENTER_WIDTH = 50;
	public static final String V_SPLIT_RATIO = _PREFIX + ".vSplitRatio";

	/**
	 * Receives every ratio set here, and forwards it on to its own buddy in turn.
	 */
	private final Sash buddy;
	/**
	 * Lists the axes for which drags and double-clicks change a stored ratio; sizes are still
	 * tracked on the other axis.
	 */
	private final EnumSet<Direction> direction;
	private final DeltaView dView;
	/**
	 * Chooses between the one-third and two-thirds defaults in three-way mode.
	 */
	private final boolean first;
	/**
	 * Heights of the regions above and below the sash, first measured on mouse down and then
	 * shifted by each accepted drag step.
	 */
	private int height1;
	private int height2;
	private boolean mouseDown;
	/**
	 * Pointer position at the press, in sash coordinates; each move's delta is taken against this
	 * fixed point.
	 */
	private int oldX, oldY;

	/**
	 * Empty until a ratio is set, so a direction with no entry has no ratio to return.
	 */
	private Map<Direction, Double> ratios = new EnumMap<Direction, Double>(Direction.class);

	/**
	 * Widths of the regions left and right of the sash, kept in the same way as the heights.
	 */
	private int width1;
	private int width2;

	/**
	 * Construct.
	 *
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            SWT style bits; with {@link SWT#NO_BACKGROUND} the sash
	 *            paints itself
	 * @param dView
	 *            the owning view
	 * @param direction
	 *            the directions in which the sash moves
	 * @param first
	 *            whether this is the first of the linked sashes
	 * @param buddy
	 *            sash that receives the same split ratios, or {@code null}
	 */
	public Sash(Composite parent, int style, DeltaView dView, EnumSet<Direction> direction, boolean first, Sash buddy) {
		// NO_FOCUS is always added so that clicking the sash does not ask for keyboard focus.
		super(parent, style | SWT.NO_FOCUS);
		// The custom painter is only installed when the caller asks for NO_BACKGROUND; otherwise
		// the canvas keeps its default background.
		if ((style & SWT.NO_BACKGROUND) == SWT.NO_BACKGROUND) {
			this.addPaintListener(new PaintListener() {
				@Override
				public void paintControl(PaintEvent event) {
					paint(event);
				}
			});
		}
		this.dView = dView;
		this.direction = direction.clone();
		this.first = first;
		this.buddy = buddy;

		// The sash is its own mouse and mouse-move listener; that is how presses, drags and
		// double-clicks reach the methods below.
		this.addMouseListener(this);
		this.addMouseMoveListener(this);
	}

	/**
	 * Afterwards getSplitRatio finds no entry until setSplitRatio or a drag stores a new value.
	 */
	public void clearSplitRatios() {
		ratios.clear();
	}

	private double defaultSplitRatio() {
		// A 50/50 split is used when the orientation holds both bits or the view is not three-way;
		// otherwise the first sash gets .333 and the second .667.
		boolean _5050 = dView.isOrientation(SWT.HORIZONTAL | SWT.VERTICAL) || !dView.isThreeWay();
		if (_5050)
			return Sash.DEF_SPLIT_RATIO_2_WAY;

		return first ? Sash.DEF_SPLIT_RATIO_3_WAY : .667;
	}

	public double getSplitRatio(Direction direction) {
		// The map holds boxed values, so unboxing a missing direction throws NullPointerException.
		return ratios.get(direction);
	}

	public boolean isMoving() {
		return mouseDown;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// resets splitRatio to default
		if (direction.contains(Direction.HORIZONTAL)) {
			double hSplitRatio = defaultSplitRatio();
			if (hSplitRatio < .01)
				hSplitRatio = dView.isThreeWay() ? Sash.DEF_SPLIT_RATIO_3_WAY : Sash.DEF_SPLIT_RATIO_2_WAY;

			setSplitRatio(Direction.HORIZONTAL, hSplitRatio);
		}

		if (direction.contains(Direction.VERTICAL)) {
			setSplitRatio(Direction.VERTICAL, defaultSplitRatio());
		}

		// Re-lays out the whole root composite so that the reset ratios take effect at once.
		dView.rootComposite().layout(true);
	}

	@Override
	public void mouseDown(MouseEvent e) {
		oldX = e.x;
		oldY = e.y;

		Control parent = getParent();
		// Both points are in display coordinates, so their difference is the sash's offset inside
		// its parent. For example, a parent at display x 100 with the sash at 340 gives width1
		// 240; a parent 600 wide and a sash 5 wide then give width2 355.
		Point location = parent.toDisplay(this.getLocation());
		Point parentLocation = parent.getParent().toDisplay(parent.getLocation());

		// sizes of the areas on either side of the sash
		width1 = location.x - parentLocation.x;
		width2 = parent.getSize().x - this.getSize().x - width1;
		height1 = location.y - parentLocation.y;
		height2 = parent.getSize().y - this.getSize().y - height1;
		mouseDown = true;
	}

	@Override
	public void mouseMove(MouseEvent e) {
		// The cursor is refreshed on every move, including moves made without a button pressed.
		setCursor();
		if (mouseDown)
			resize(e);
	}

	@Override
	public void mouseUp(MouseEvent e) {
		// Ends the drag; the recorded sizes stay as they are until the next press measures them
		// again.
		mouseDown = false;
	}

	protected void paint(PaintEvent e) {
		GC gc = e.gc;
		// The fill color comes from the application's theme color provider for this display.
		IColorProvider colorProvider = App.instance().themeBoss().getColorProvider(this.getDisplay());
		Color bg = colorProvider.getColor(IColorProvider.ColorId.DefaultBackground);
		if (LOG.isInfoEnabled()) {
			LOG.info("Sash#paint() bg color: " + bg.toString());
		}
		gc.setBackground(bg);
		// Fills the area being repainted, then draws gray lines at its left and right edges.
		gc.fillRectangle(gc.getClipping());

		// left
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_GRAY));
		gc.drawLine(e.x, e.y, e.x, e.y + e.height);

		// right
		gc.drawLine(e.x + e.width - 1, e.y, e.x + e.width - 1, e.y + e.height);
	}

	private void resize(MouseEvent e) {
		int deltaX = e.x - oldX;
		int deltaY = e.y - oldY;
		boolean doLayout = false;

		// A step is accepted only if both sides stay wider than one pixel. For example, width1
		// 240, width2 355 and deltaX 20 give 260 and 335, and a ratio of 260/595, about 0.437.
		if (width1 + deltaX > 1 && width2 - deltaX > 1) {
			width1 += deltaX;
			width2 -= deltaX;
			if (direction.contains(Direction.HORIZONTAL)) {
				setSplitRatio(Direction.HORIZONTAL, width1 / (double) (width1 + width2));
				doLayout = true;
			}
		}

		if (height1 + deltaY > 1 && height2 - deltaY > 1) {
			height1 += deltaY;
			height2 -= deltaY;
			if (direction.contains(Direction.VERTICAL)) {
				setSplitRatio(Direction.VERTICAL, height1 / (double) (height1 + height2));
				doLayout = true;
			}
		}

		// A re-layout happens only when a ratio actually changed; Display.update then flushes
		// pending paints so the drag redraws while the mouse moves.
		if (doLayout) {
			dView.rootComposite().layout(true);
			this.getDisplay().update();
		}
	}

	private void setCursor() {
		// The view's orientation is swapped before mapping: a HORIZONTAL view gets the north-south
		// cursor and a VERTICAL view the west-east cursor.
		int orientation = dView.getOrientation();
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
		// With both orientation bits set, the cursor id stays 0; any other orientation throws
		// IllegalArgumentException.
		case SWT.HORIZONTAL | SWT.VERTICAL:
			break;
		default:
			throw new IllegalArgumentException("orientation");
		}
		this.setCursor(GarmeDorPlugin.getDefault().getCursorRegistry().getCursor(swtCursor));
	}

	public void setSplitRatio(Direction direction, double ratio) {
		// The ratio is stored locally first and then forwarded to the buddy, so linked sashes
		// report the same value.
		ratios.put(direction, ratio);
		if (buddy != null)
			buddy.setSplitRatio(direction, ratio);
	}

	public int width() {
		return V_CENTER_WIDTH;
	}
}
