/*
 * Splits the printable area into side-by-side columns, two or three depending on whether the
 * viewer is three-way. The columns are ordered first, ancestor when present, then second, and
 * separated by a gap of getCenterWidth units. Subclasses draw into the column offsets passed to
 * print. Diff colors are kept for the printer device and freed on dispose.
 */
package com.garmedor.ui.printing;

import com.garmedor.Role;
import com.garmedor.ui.DiffColor;
import com.garmedor.ui.MergeViewer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Rectangle;

public abstract class MergeViewerPrintOperation extends HeaderFooterPrintOperation {

    private DiffColor diffColors;
    protected final Role[] roles;
    protected final boolean threeWay;

    public MergeViewerPrintOperation(MergeViewer viewer, IPrinter printer, IProgressMonitor progressMonitor) {
        super(printer, progressMonitor);
        threeWay = viewer.isThreeWay();
        roles = threeWay
                ? new Role[] {Role.FIRST, Role.ANCESTOR, Role.SECOND}
                : new Role[] {Role.FIRST, Role.SECOND};
    }

    @Override
    protected void dispose() {
        // The colors are freed inside try so that the base cleanup always runs.
        try {
            if (diffColors != null) {
                diffColors.dispose();
                diffColors = null;
            }
        } finally {
            super.dispose();
        }
    }

    protected abstract int getCenterWidth();

    protected DiffColor getDiffColors() {
        Device printerDevice = getPrinterDevice();
        if (diffColors != null) {
            // The colors belong to a device, so a set made for another device is replaced.
            if (!diffColors.getDevice().equals(printerDevice)) {
                diffColors.dispose();
                diffColors = null;
            }
        }
        if (diffColors == null) {
            diffColors = DiffColor.getDiffColors(printerDevice);
        }
        return diffColors;
    }

    @Override
    protected HeaderFooterPrintOperation newInstance(IPrinter printer, IProgressMonitor progressMonitor) {
        // Returning null turns off the page count, so the count tag stays empty and printing
        // progress has a total of 0 unless a subclass overrides this.
        return null;
    }

    @Override
    protected void print() {
        Rectangle printableArea = getPrintableArea();
        int centerWidth = getCenterWidth();
        int viewerCount = roles.length;
        // For example, a width of 1000 with a gap of 40 and three columns gives (1000 - 80) / 3 =
        // 306, so the offsets are x, x + 346 and x + 692, and the remainder of the division is
        // left unused.
        int width = (printableArea.width - (viewerCount - 1) * centerWidth)
                / viewerCount;
        int[] xOffset = new int[viewerCount];
        int offset = printableArea.x;
        for (int i = 0; i < viewerCount; i++) {
            xOffset[i] = offset;
            offset += width + centerWidth;
        }
        print(printableArea, xOffset, width);
    }

    protected abstract void print(Rectangle printableArea, int[] xOffset, int viewerWidth);
}
