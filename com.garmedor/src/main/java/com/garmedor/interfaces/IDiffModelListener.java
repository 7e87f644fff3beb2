/*
 * Callback registered through IDiffModel.addModelListener to receive DiffModelEvent notifications.
 */
package com.garmedor.interfaces;

import com.garmedor.DiffModelEvent;

public interface IDiffModelListener {
	public void handleEvent(DiffModelEvent ev);
}
