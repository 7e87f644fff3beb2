package com.garmedor.ui;

import com.garmedor.ImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Helper class to manage the GarmeDor TrayItem.  
 *
 */
public final class TrayItemHelper {

	/**
	 * Attempt to create or reuse the GarmeDor's TrayItem. If there are
	 * no existing TrayItems, then create a new TrayItem. Otherwise, reuse
	 * the first TrayItem found in the SystemTray. If the specified Widget
	 * parameter has been disposed, then this method returns null, otherwise it
	 * returns a TrayItem instance. Note: otherwise null is returned if
	 * the call to the Display.getSystemTray() method returns null.
	 * 
	 * @param ui
	 * @return TrayItem or null if ui has been disposed.
	 */
	public static TrayItem createTrayItem(final Widget ui) {
		// Returns null if ui is disposed or the display has no system tray.
		TrayItem trayItem = null;
		if (!ui.isDisposed()) {
			
			Tray tray = ui.getDisplay().getSystemTray();
			if (tray != null) {
				
				TrayItem[] trayItems = tray.getItems();
				// Only a newly created item gets the icon; an existing first item is returned
				// unchanged.
				if (trayItems.length == 0) {
					trayItem = new TrayItem(tray, SWT.NONE);
					trayItem.setImage(ImageCache.getImage("icons/GarmeDor16x16.png"));				
				} else {
					trayItem = trayItems[0];
				}
			}
		}
		return trayItem;
	}
	
	/**
	 * Prevent instantiation
	 */
	private TrayItemHelper() {
		super();
	}

}
