/*
 * Takes the metrics of a wrapped printer but routes every page into an offscreen image the size of
 * its device bounds, so drawing consumes no real printer output. One image is reused across the
 * pages of a job, and a GC is opened on it for each page. endPage releases the GC, while endJob,
 * startJob and dispose release both the GC and the image.
 */
package com.garmedor.internal.ui.printing;

import com.garmedor.ui.printing.IPrinter;
import com.garmedor.ui.printing.IPrinterGC;
import com.garmedor.ui.printing.PrinterGC;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class NullPrinter implements IPrinter
{
    // Fields

    private IPrinterGC gc;
    private Image image;
    private final IPrinter printer;

    // Constructors

    public NullPrinter(final IPrinter printer)
    {
        Assert.isNotNull(printer);
        this.printer = printer;
    }

    // 'Methods'

    @Override
    public void dispose()
    {
        disposeState();
    }

    /**
     * Frees the GC before the image it draws into.
     */
    private void disposeState()
    {
        if (gc != null)
        {
            gc.dispose();
            gc = null;
        }
        if (image != null)
        {
            image.dispose();
            image = null;
        }
    }

    @Override
    public void endJob()
    {
        disposeState();
    }

    @Override
    public void endPage()
    {
        // Only the GC is freed, so the image is kept for the next page of the same job.
        if (gc != null)
        {
            gc.dispose();
            gc = null;
        }
    }

    @Override
    public Device getDevice()
    {
        return this.printer.getDevice();
    }

    @Override
    public Rectangle getDeviceBounds()
    {
        return this.printer.getDeviceBounds();
    }

    @Override
    public Rectangle getDeviceClientArea()
    {
        return this.printer.getDeviceClientArea();
    }

    @Override
    public Point getDeviceDPI()
    {
        return this.printer.getDeviceDPI();
    }

    @Override
    public boolean startJob(final String jobName)
    {
        // Clears any leftovers from a prior job, and the job always reports success because
        // nothing is sent to a printer.
        disposeState();
        return true;
    }

    @Override
    public IPrinterGC startPage()
    {
        // A repeated call without endPage returns the same GC instead of creating another.
        if (gc == null)
        {
            if (image == null)
            {
                final Device device = getDevice();
                final Rectangle bounds = getDeviceBounds();
                // The image covers the full device bounds, so drawing anywhere on the page lands
                // inside it.
                image = new Image(device, bounds.width, bounds.height);
            }
            gc = new PrinterGC(image);
        }
        return gc;
    }
}
