/*
 * Converts a page setup's margins from inches or centimetres into device pixels and returns the
 * part of the page inside both the margins and the device client area.
 */
package com.garmedor.ui.printing;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public final class PrinterHelper {

    public static float getInches(float value, PageSetup.Unit unit) {
        // Any unit other than INCH is treated as centimetres, e.g. 2.54 becomes 1 inch.
        return unit == PageSetup.Unit.INCH ? value : value / 2.54f;
    }

    public static Rectangle getPrintableArea(IPrinter printer) {
        return getPrintableArea(printer.getDeviceDPI(), printer.getDeviceBounds(), 
                printer.getDeviceClientArea(), printer.getPageSetup());
    }

    public static Rectangle getPrintableArea(Point dpi, 
            Rectangle deviceBounds, Rectangle deviceClientArea, PageSetup pageSetup) {
        PageSetup.Unit unit = pageSetup.getMarginUnits();
        // compute the margins in pixels
        int marginTop = Math.round(
                getInches(pageSetup.getMarginTop(), unit) * dpi.y);
        int marginLeft = Math.round(
                getInches(pageSetup.getMarginLeft(), unit) * dpi.x);
        int marginBottom = Math.round(
                getInches(pageSetup.getMarginBottom(), unit) * dpi.y);
        int marginRight = Math.round(
                getInches(pageSetup.getMarginRight(), unit) * dpi.x);
        // shrink the device bounds by the margins
        deviceBounds.x += marginLeft;
        deviceBounds.y += marginTop;
        deviceBounds.width -= (marginLeft + marginRight);
        deviceBounds.height -= (marginTop + marginBottom);
        // The deviceBounds argument is changed in place before the intersection; e.g. at 300 DPI
        // with 1-inch side margins, bounds 2550 wide become x 300, width 1950.
        return deviceClientArea.intersection(deviceBounds);
    }

    private PrinterHelper() {
    }
}
