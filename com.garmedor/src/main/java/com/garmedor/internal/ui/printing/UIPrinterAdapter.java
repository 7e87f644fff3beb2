/*
 * Wraps an IPrinter so that each call is made on the given display's thread. When the caller is
 * already on that thread, the call goes straight to the wrapped printer. Otherwise, void methods
 * block through Display.syncExec, and value-returning methods go through UiExecutor's call, whose
 * result is passed back.
 */
package com.garmedor.internal.ui.printing;

import com.garmedor.ui.printing.IPrinter;
import com.garmedor.ui.printing.IPrinterGC;
import com.norvabex.ui.concurrency.UiExecutor;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class UIPrinterAdapter implements IPrinter
{
    // Fields

    private final Display display;
    private final IPrinter printer;

    // Constructors

    public UIPrinterAdapter(final Display display, final IPrinter printer)
    {
        Assert.isNotNull(display);
        this.display = display;

        Assert.isNotNull(printer);
        this.printer = printer;
    }

    // 'Methods'

    @Override
    public void dispose()
    {
        // On the display thread the wrapped printer is called directly.
        if (Thread.currentThread().equals(this.display.getThread()))
        {
            this.printer.dispose();
            return;
        }

        // syncExec waits until the runnable has finished, so dispose has completed when this
        // method returns.
        this.display.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                UIPrinterAdapter.this.printer.dispose();
            }
        });
    }

    @Override
    public void endJob()
    {
        // The same direct-or-syncExec dispatch as dispose, applied to ending the job.
        if (Thread.currentThread().equals(this.display.getThread()))
        {
            this.printer.endJob();
            return;
        }

        // The caller blocks here until the wrapped printer has ended the job.
        this.display.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                UIPrinterAdapter.this.printer.endJob();
            }
        });
    }

    @Override
    public void endPage()
    {
        // Ending a page follows the same thread check before delegating.
        if (Thread.currentThread().equals(this.display.getThread()))
        {
            this.printer.endPage();
            return;
        }

        // Blocks until the wrapped printer has ended the page.
        this.display.syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                UIPrinterAdapter.this.printer.endPage();
            }
        });
    }

    @Override
    public Device getDevice()
    {
        if (Thread.currentThread().equals(this.display.getThread()))
            return this.printer.getDevice();

        // Value-returning calls off the display thread go through UiExecutor, and its result is
        // returned unchanged.
        return UiExecutor.instance().call(() -> this.printer.getDevice());
    }

    @Override
    public Rectangle getDeviceBounds()
    {
        if (Thread.currentThread().equals(this.display.getThread()))
            return this.printer.getDeviceBounds();

        return UiExecutor.instance().call(() -> this.printer.getDeviceBounds());
    }

    @Override
    public Rectangle getDeviceClientArea()
    {
        if (Thread.currentThread().equals(this.display.getThread()))
            return this.printer.getDeviceClientArea();

        return UiExecutor.instance().call(() -> this.printer.getDeviceClientArea());
    }

    @Override
    public Point getDeviceDPI()
    {
        if (Thread.currentThread().equals(this.display.getThread()))
            return this.printer.getDeviceDPI();

        return UiExecutor.instance().call(() -> this.printer.getDeviceDPI());
    }

    @Override
    public boolean startJob(final String jobName)
    {
        // The job name is captured by the lambda, so the same value reaches the wrapped printer on
        // either path.
        if (Thread.currentThread().equals(this.display.getThread()))
            return this.printer.startJob(jobName);

        return UiExecutor.instance().call(() -> this.printer.startJob(jobName));
    }

    @Override
    public IPrinterGC startPage()
    {
        if (Thread.currentThread().equals(this.display.getThread()))
            return this.printer.startPage();

        // The GC created by the wrapped printer is returned to the caller on whatever thread asked
        // for it.
        return UiExecutor.instance().call(() -> this.printer.startPage());
    }
}
