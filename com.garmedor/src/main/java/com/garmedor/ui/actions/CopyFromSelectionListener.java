/*
 * Recomputes the owning CopyFromAction's enabled state whenever the bound viewer's selection
 * changes.
 */
package com.garmedor.ui.actions;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

final class CopyFromSelectionListener implements ISelectionChangedListener {

	final CopyFromAction copyFromAction;

	CopyFromSelectionListener(CopyFromAction copyFromAction) {
		this.copyFromAction = copyFromAction;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		copyFromAction.updateState();
	}

}
