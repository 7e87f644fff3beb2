/*
 * Caches SWT cursors per cursor type on a single display, creating each one on first request and
 * disposing all of them together in dispose().
 */
package com.garmedor.ui;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CursorRegistry {

	private HashMap<Integer, Cursor> cursors;

	private Display display;

	/**
	 * Takes the display from the active workbench window's shell, so it needs an active window at
	 * construction time or the window lookup yields null and this throws.
	 */
	public CursorRegistry() {
		cursors = new HashMap<>();
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		display = window.getShell().getDisplay();
	}

	public CursorRegistry(Display display) {
		assert display != null: CursorRegistry.class.getName() + ": if you don't have a Display instance, call the default constructor instead.";

		cursors = new HashMap<>();
		this.display = display;
	}

	public void dispose() {
		for (Iterator<Cursor> iterator = cursors.values().iterator(); iterator.hasNext();) {
			Cursor cursor = iterator.next();
			cursor.dispose();
		}
		// the display is shared and not owned by this registry
		cursors.clear();
	}

	/**
	 * Repeated calls for the same type return the same shared Cursor, so callers must not dispose
	 * it themselves; after dispose() the map is empty and new cursors get created.
	 */
	public Cursor getCursor(int swtCursorType) {
		Cursor cursor = cursors.get(swtCursorType);
		if (cursor == null) {
			cursor = new Cursor(display, swtCursorType);
			cursors.put(new Integer(swtCursorType), cursor);
		}

		return cursor;
	}
}
