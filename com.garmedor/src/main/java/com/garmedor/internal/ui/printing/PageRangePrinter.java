/*
 * Forwards only the pages whose 1-based position lies in [startPage, endPage] to the wrapped
 * printer. Pages before the range draw into a throwaway image of the device bounds. The real job
 * is started lazily, when the first in-range page begins, and the job name is held until then.
 * Calls must follow startJob, then startPage and endPage pairs, then endJob. startPage enforces
 * this and throws IllegalStateException when called out of order.
 */
package com.garmedor.internal.ui.printing;

import com.garmedor.ui.printing.IPrinter;
import com.garmedor.ui.printing.IPrinterGC;
import com.garmedor.ui.printing.PrinterGC;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class PageRangePrinter implements IPrinter
{
    // Fields

    private final int endPage;
    private IPrinterGC gc;
    private String jobName;
    private Image nullImage;
    private int pageCount;
    private final IPrinter printer;
    private boolean printerJobStarted;
    private final int startPage;

    // Constructors

    public PageRangePrinter(final IPrinter printer, final int startPage, final int endPage)
    {
        // Reversed bounds are swapped, so (5, 2) gives the range 2..5.
        this.printer = printer;
        if (startPage <= endPage)
        {
            this.startPage = startPage;
            this.endPage = endPage;
        }
        else
        {
            this.startPage = endPage;
            this.endPage = startPage;
        }
    }

    // 'Methods'

    @Override
    public void dispose()
    {
        try
        {
            disposeState();
        }
        finally
        {
            // The wrapped printer is disposed even if releasing the local state throws.
            this.printer.dispose();
        }
    }

    private void disposeNullState()
    {
        if (gc != null)
        {
            gc.dispose();
            gc = null;
        }
        if (nullImage != null)
        {
            nullImage.dispose();
            nullImage = null;
        }
    }

    /**
     * A null jobName marks the state as having no active job, which startJob and startPage check.
     */
    private void disposeState()
    {
        jobName = null;
        pageCount = 0;
        printerJobStarted = false;
        disposeNullState();
    }

    @Override
    public void endJob()
    {
        // The wrapped printer ends a job only if one was actually started for an in-range page.
        if (printerJobStarted)
        {
            printer.endJob();
            printerJobStarted = false;
        }
        disposeState();
    }

    @Override
    public void endPage()
    {
        // The page GC is released first, and the finally block still closes the real page if that
        // release throws.
        try
        {
            if (gc != null)
            {
                gc.dispose();
                gc = null;
            }
        }
        finally
        {
            if (printerJobStarted)
            {
                printer.endPage();
                if (pageCount > endPage)
                {
                    printer.endJob();
                    printerJobStarted = false;
                }
            }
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
        if (this.jobName != null)
            throw new IllegalStateException("A job has already been started.");

        disposeState();
        // A null name becomes an empty string, because null is reserved for the no-job state.
        this.jobName = jobName == null ? "" : jobName;
        return true;
    }

    @Override
    public IPrinterGC startPage()
    {
        if (jobName == null)
            throw new IllegalStateException("No job has been started.");

        if (gc != null)
            throw new IllegalStateException("There has not been a call to PrintPrinter#endPage() after a previous call to PrintPrinter#startPage().");

        // The counter is advanced only after a GC is obtained. For the range 2..3, page 1 gets a
        // throwaway image GC, page 2 starts the real job, and page 4 gets null while the count
        // stays 3.
        final int pageCount = this.pageCount + 1;
        if (startPage <= pageCount && pageCount <= endPage)
        {
            // The printer job has not yet been started.
            if (!printerJobStarted)
            {
                // If the wrapped printer refuses the job, null is returned and the page is not
                // counted.
                if (!this.printer.startJob(jobName))
                    return null;

                printerJobStarted = true;
            }

            // The GC is already null here, so this only frees the throwaway image, which no later
            // page needs.
            disposeNullState();
            gc = this.printer.startPage();
        }
        else if (pageCount < startPage)
        {
            if (nullImage == null)
            {
                final Device device = getDevice();
                final Rectangle bounds = getDeviceBounds();
                // Sized to the device bounds so out-of-range drawing stays inside the image.
                nullImage = new Image(device, bounds.width, bounds.height);
            }
            gc = new PrinterGC(nullImage);
        }
        if (gc != null)
            this.pageCount = pageCount;
        return gc;
    }
}
