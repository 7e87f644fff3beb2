/*
 * Static helpers for SWT controls: converting dialog units to pixels from the control's font,
 * enabling a set of controls, searching a control tree, and copying an event into another
 * control's coordinates. The tree searches append each composite's children to the array they
 * walk, so they visit the start control first and then its descendants breadth-first.
 */
package com.garmedor.ui;

import com.norvabex.util.ArrayHelper;

import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public final class ControlHelper {
	public static int convertDLUsToPixels(Control control, int dlus, boolean isY) {
		GC gc = new GC(control);
		gc.setFont(control.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		int dlu = 0;
		if (isY) {
	    	// A vertical dialog unit is an eighth of the font height, and adding 4 rounds to
	    	// nearest: 10 units at height 16 give (160 + 4) / 8 = 20 pixels.
	    	dlu = (dlus * fontMetrics.getHeight() + 4) / 8;
	    }
	    else {
	    	// A horizontal unit is a quarter of the average character width, and adding 2 rounds:
	    	// 10 units at width 7 give (70 + 2) / 4 = 18 pixels.
	    	dlu = (dlus * fontMetrics.getAverageCharWidth() + 2) / 4;
	    }

	    gc.dispose();
	    return dlu;
	}
	
	public static void enableControls(Control[] controls, boolean enable) {
		for (int i = 0; i < controls.length; i++) {
			controls[i].setEnabled(enable);
		}
	}
	
	public static Control[] getChildren(Control control, Class controlClass) {
		Control[] controls = { control };
		// Matches go into a buffer of 16 that doubles when full, and it is trimmed to the match
		// count before returning.
		Control[] all = new Control[16];
		int i = 0;
		int count = 0;
		while (i < controls.length) {
			control = controls[i];
			if (control instanceof Composite) {
				Control[] children = ((Composite)control).getChildren();
				// Appending to the array being walked queues the children behind the controls
				// already found, and the loop ends once i passes every queued control.
				controls = ArrayHelper.newInstanceFromAppend(Control.class, controls, children);
			}
			boolean isMatch = controlClass.isInstance(control);
			if (isMatch) {
				if (all.length == count) {
					Control[] expandedAll = new Control[2 * all.length];
					System.arraycopy(all, 0, expandedAll, 0, all.length);
					all = expandedAll;
				}
				all[count++] = control;
			}
			i++;
		}
		Control[] removeTrailingBlanks = new Control[count];
		System.arraycopy(all, 0, removeTrailingBlanks, 0, count);
		return removeTrailingBlanks;
	}

	public static boolean isFocusControl(Control control) {
		Control[] controls = { control };
		int i = 0;
		while (i < controls.length) {
			control = controls[i];
			// The search stops at the first focused control, so that control's children are not
			// visited.
			if (control.isFocusControl()) {
				return true;
			}
			if (control instanceof Composite) {
				Control[] children = ((Composite)control).getChildren();
				controls = ArrayHelper.newInstanceFromAppend(Control.class, controls, children);
			}
			i++;
		}
		return false;
	}

	/**
	 * Copy an event, mapping its location into the coordinates of the given control.
	 * 
	 * @param event the event to translate.
	 * @param widget the control the new event is addressed to.
	 * @return the translated event.
	 */
	public static Event translateEvent(Event event, Control widget) {
		final Control widget2 = (Control) event.widget;
		// The location goes through display coordinates so it can be mapped into a control with a
		// different parent.
		final Point loc = widget2.toDisplay(event.x, event.y);
		final Point mappedLoc = widget.toControl(loc);
		
		Event mappedEvent = new Event();
		mappedEvent.button = event.button;
		mappedEvent.character = event.character;
		mappedEvent.count = event.count;
		mappedEvent.detail = event.detail;
		mappedEvent.display = event.display;
		mappedEvent.doit = event.doit;
		mappedEvent.keyCode = event.keyCode;
		mappedEvent.stateMask = event.stateMask;
		mappedEvent.time = event.time;
		mappedEvent.type = event.type;
		mappedEvent.widget = widget;
		mappedEvent.x = mappedLoc.x;
		mappedEvent.y = mappedLoc.y;
		return mappedEvent;
	}
	
	/**
	 * Make this class non instantiatable.
	 */
	private ControlHelper(){}
}
