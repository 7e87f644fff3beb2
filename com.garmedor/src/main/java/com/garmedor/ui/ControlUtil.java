package com.garmedor.ui;

import com.norvabex.util.ArrayUtil;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Various {@link Control}-related convenience method.
 *
 */
public final class ControlUtil
{
	// /////////////////////////////////////////////////////////////////
	// constants
	// /////////////////////////////////////////////////////////////////
	/** Number of checkered squares in one line/column of the checkered image. */
	private static final int CHECKERED_SQUARE_COUNT = 10;

	/** Size of checkered-background squares. */
	private static final int CHECKERED_SQUARE_SIZE = 10;

	/**
	 * Dialog units: 4 per average character width horizontally, 8 per font height vertically.
	 */
	private static final int HORIZONTAL_DIALOG_UNIT_PER_CHAR = 4;
	private static final int VERTICAL_DIALOG_UNITS_PER_CHAR = 8;

	// /////////////////////////////////////////////////////////////////
	// static methods
	// /////////////////////////////////////////////////////////////////
	/**
	 * Calculate the size in pixels of a
	 * {@link org.eclipse.jface.dialogs dialog unit}.
	 * 
	 * @param control
	 *            Control used for calculation.
	 * @param dlus
	 *            Dialog units.
	 * @param vertical
	 *            {@code true} if this is a vertical size (otherwise horizontal).
	 * 
	 * @return No. of pixels.
	 */
	public static int convertDLUsToPixels(Control control, int dlus, boolean vertical)
	{
		// The GC must be disposed on every path; an exception before dispose() would leak it.
		GC gc = new GC(control);
		gc.setFont(control.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		int pixels = 0;

		if (vertical)
		{
			// Adding half the divisor rounds to nearest: height 15, 10 DLUs gives (150 + 4) / 8 =
			// 19 pixels.
			pixels = (fontMetrics.getHeight() * dlus + VERTICAL_DIALOG_UNITS_PER_CHAR / 2)
				/ VERTICAL_DIALOG_UNITS_PER_CHAR;
		}
		else
		{
			pixels = (fontMetrics.getAverageCharWidth() * dlus + HORIZONTAL_DIALOG_UNIT_PER_CHAR / 2)
				/ HORIZONTAL_DIALOG_UNIT_PER_CHAR;
		}

		gc.dispose();
		return pixels;
	}

	/**
	 * Create a checkered image.<br/>
	 * A new {@code Image} is created on each call; the caller has to dispose it.
	 * 
	 * @param display
	 *            {@code Display} the returned image is created on
	 */
	public static final Image createCheckeredBgImage(Display display, Color clrCB1, Color clrCB2)
	{
		if (display == null)
		{
			throw new NullPointerException("display");
		}
		// Always 100 x 100 pixels: 10 squares of 10 pixels each way.
		Image imageCB = new Image(display, CHECKERED_SQUARE_COUNT * CHECKERED_SQUARE_SIZE,
			CHECKERED_SQUARE_COUNT * CHECKERED_SQUARE_SIZE);
		GC gc = new GC(imageCB);
		drawCheckeredBg(gc, imageCB.getBounds(), clrCB1, clrCB2);
		gc.dispose();
		return imageCB;
	}

	/**
	 * Paints a checkered background to the {@link GC}.
	 * @param gc {@link GC} to paint to.
	 * @param rcClient Area to paint.
	 */
	public static void drawCheckeredBg(GC gc, Rectangle rcClient, Color clrCB1, Color clrCB2) {
		Color bgOld = gc.getBackground();
		Rectangle rcSquare = new Rectangle(0, 0,
			CHECKERED_SQUARE_SIZE, CHECKERED_SQUARE_SIZE
		);
		// Rounds up so a partial square fills the edge: width 95 gives 10 columns.
		int maxCountX = (int)Math.ceil(rcClient.width / (double)CHECKERED_SQUARE_SIZE);
		int maxCountY = (int)Math.ceil(rcClient.height / (double)CHECKERED_SQUARE_SIZE);
		for (int xIx = 0; xIx < maxCountX; xIx++) {
			for (int yIx = 0; yIx < maxCountY; yIx++) {
				rcSquare.x = xIx * CHECKERED_SQUARE_SIZE;
				rcSquare.y = yIx * CHECKERED_SQUARE_SIZE;
				// Squares whose column and row have equal parity take the first color, giving the
				// checker pattern.
				if ((xIx % 2) == (yIx % 2))
					gc.setBackground(clrCB1);
				else
					gc.setBackground(clrCB2);
				gc.fillRectangle(rcSquare);
			}
		}
		// Restores the caller's background so the GC is left as it was passed in.
		gc.setBackground(bgOld);
	}

	/**
	 * En/disables all passed {@link Control}s.
	 */
	public static void enableControls(Control[] controls, boolean enable) {
		for (final Control control : controls) {
			control.setEnabled(enable);
		}
	}
	
	/**
	 * Get all children of specific type of {@code control}.
	 * 
	 * @param control
	 *            Parent.
	 * @param type
	 *            Expected type.
	 * 
	 * @return Array of controls that are instances of {@code type}.
	 */
	@SuppressWarnings("unchecked")
	public static Control[] getChildren(Control control, Class type)
	{
		Control[] controls = new Control[] { control };
		List<Control> matches = new LinkedList<Control>();

		// The array grows while it is walked, so all descendants are visited breadth-first, with
		// the start control included in the matches.
		for (int controlIx = 0; controlIx < controls.length; controlIx++)
		{
			control = controls[controlIx];

			if (control instanceof Composite)
			{
				controls = ArrayUtil.join(Control.class, controls,
					((Composite)control).getChildren());
			}

			if (type.isInstance(control)) {
				matches.add(control);
			}
		}
		return matches.toArray(new Control[matches.size()]);
	}

	/**
	 * Checks whether {@code control} or any of its descendants is the focus control.
	 * 
	 * @param control
	 *            All children and the parent will be searched.
	 * @return {@code true} iff control or any child is focus-control.
	 */
	public static boolean isFocusControl(Control control)
	{
		Control[] controls = new Control[] { control };
		// Same breadth-first walk as getChildren, but it stops at the first focused control.
		for (int controlIx = 0; controlIx < controls.length; controlIx++)
		{
			control = controls[controlIx];
			if (control.isFocusControl()) {
				return true;
			}
			if (control instanceof Composite) {
				controls = ArrayUtil.join(Control.class, controls,
					((Composite)control).getChildren());
			}
		}
		return false;
	}

	/**
	 * Translate the passed {@link Event event} to {@code newSource}.<br/>
	 * Used when moving events between different controls.<br/>
	 * This implementation will also re-calculate the (x,y)-position event fields.
	 * 
	 * @param event
	 *            Event to translate.
	 * @param newSource
	 *            New {@link Event#widget widget}.
	 * 
	 * @return A new {@link Event}.
	 */
	public static Event translateEvent(Event event, Control newSource)
	{
		Control oldSource = (Control)event.widget;
		// the (x, y) position is made relative to the new source
		Point neu = newSource.toControl(oldSource.toDisplay(event.x, event.y));
		Event translation = new Event();
		translation.button = event.button;
		translation.character = event.character;
		translation.count = event.count;
		translation.detail = event.detail;
		translation.display = event.display;
		translation.doit = event.doit;
		translation.keyCode = event.keyCode;
		translation.stateMask = event.stateMask;
		translation.time = event.time;
		translation.type = event.type;
		translation.widget = newSource;
		translation.x = neu.x;
		translation.y = neu.y;
		return translation;
	}

	// /////////////////////////////////////////////////////////////////
	// implementation
	// /////////////////////////////////////////////////////////////////
	/** Utility class; no instances. */
	private ControlUtil() {}
}
