/*
 * Turns the application's page setup margins into device pixels and removes them from the paper
 * bounds to find the area a page may be drawn in.
 */
package com.garmedor.ui.printing;

import com.garmedor.App;
import com.garmedor.script.MarginUnit;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public final class PrinterUtil {

	/**
	 * For example, 2.54 centimetres gives 1.0 inch.
	 */
	public static float getInches(float value, MarginUnit unit) {
		// non-inch margins are in centimeters
		return (unit == MarginUnit.INCH) ? value : value / 2.54f;
	}

	public static Rectangle getPrintableArea(IPrinter printer) {
		return getPrintableArea(printer.getDeviceDPI(), printer.getDeviceBounds(), printer.getDeviceClientArea());
	}

	/**
	 * Margins always come from the application's page setup; a 1 inch left margin at 600 dpi adds
	 * 600 to x and takes 600 plus the right margin off the width. The passed bounds is changed in
	 * place, and the result is clipped to the client area.
	 */
	public static Rectangle getPrintableArea(Point dpi, Rectangle bounds, Rectangle rcClient) {
		PageSetup pageSetup = App.instance().printBoss().getPageSetup();
		MarginUnit unit = pageSetup.getMarginUnits();

		int margTop = Math.round(getInches(pageSetup.getMarginTop(), unit) * dpi.y);
		int margLeft = Math.round(getInches(pageSetup.getMarginLeft(), unit) * dpi.x);
		int margBottom = Math.round(getInches(pageSetup.getMarginBottom(), unit) * dpi.y);
		int margRight = Math.round(getInches(pageSetup.getMarginRight(), unit) * dpi.x);

		bounds.x += margLeft;
		bounds.y += margTop;
		bounds.width -= margLeft + margRight;
		bounds.height -= margTop + margBottom;

		return rcClient.intersection(bounds);
	}

	private PrinterUtil() {
	}
}
