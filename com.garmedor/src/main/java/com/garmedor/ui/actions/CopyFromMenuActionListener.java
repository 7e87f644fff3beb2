/*
 * Forwards two events to one menu action: its control's Dispose event disposes the action, and
 * selection changes re-run update.
 */
package com.garmedor.ui.actions;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class CopyFromMenuActionListener implements ISelectionChangedListener,
		Listener {

	final CopyFromMenuAction action;

	CopyFromMenuActionListener(CopyFromMenuAction action) {
		this.action = action;
	}

	@Override
	public void handleEvent(Event event) {
		assert (event.type == SWT.Dispose);
		// Disposing the action also removes this listener from the viewer and, when still live,
		// from the control.
		action.dispose();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		action.update();
	}

}
