/*
 * Single shared print manager holding the page setup, the chosen printer data and the preview
 * window under construction. print can show the system print dialog, wraps the printer for a page
 * range, and runs the printable on a background Job. That Job fires print started and ended script
 * events around the output and disposes the printer when it finishes. printPreview opens a preview
 * window whose page setup and print buttons run the caller's actions. setPageSetup saves app state
 * when the setup changes.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IPrintBoss;
import com.garmedor.internal.ui.printing.PageRangePrinter;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.garmedor.ui.printing.PageSetup;
import com.garmedor.ui.printing.PrintPreviewWindow;
import com.garmedor.ui.printing.PrinterPrinter;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

public enum PrintBoss implements IPrintBoss
{
    INSTANCE;
    
    private static final Logger LOG = LoggerFactory.getLogger(
        PrintBoss.class);

    /**
     * Created lazily by getPageSetup and replaced through setPageSetup.
     */
    private PageSetup pageSetup;
    private PrintPreviewWindow preview;
    /**
     * Seeded from the default printer when the enum loads and may be null. In that case
     * getPrinterData looks it up again.
     */
    private PrinterData printerData = Printer.getDefaultPrinterData();
    
    public PageSetup getPageSetup()
    {
        if (pageSetup == null)
        {
            pageSetup = new PageSetup(true);
        }
        
        return pageSetup;
    }
    
    /**
     * Returns the stored printer data when present; otherwise queries the default, throwing when
     * none is found unless doNotReportError is true. A default found is kept, so that the page
     * setup's orientation, set on it, holds for the next print and preview.
     */
    public PrinterData getPrinterData(
        boolean doNotReportError)
    {
        if (printerData != null)
        {
            return printerData;
        }
        
        // Only times the two printer queries for the log. Their results are discarded.
        if (LOG.isInfoEnabled())
        {
            long millis = System.currentTimeMillis();
            Printer.getDefaultPrinterData();
            millis = System.currentTimeMillis() - millis;
            LOG.info("Printer.getDefaultPrinterData()=" + millis);

            millis = System.currentTimeMillis();
            Printer.getPrinterList();
            millis = System.currentTimeMillis() - millis;
            LOG.info("Printer.getPrinterList()=" + millis);
        }

        PrinterData printerData = Printer.getDefaultPrinterData();
        // GTK flags no default printer while only its "Print to File" printer is installed.
        if (printerData == null && Printer.getPrinterList().length > 0)
        {
            // Falls back to the first listed printer.
            printerData = Printer.getPrinterList()[0];
        }
        if (printerData == null && !doNotReportError)
        {
            throw new IllegalStateException("No default printer installed or set");
        }
        return this.printerData = printerData;
    }

    public PrintPreviewWindow previewWindow()
    {
        return preview;
    }

    public void print(
        final IPrintable printable,
        final IProgressMonitor pm,
        boolean showPrintDlg)
    {
        // The dialog starts from the current printer data, which may be null. Cancelling returns
        // without printing, and a confirmed choice replaces the stored data.
        if (showPrintDlg)
        {
            PrintDialog dlgPrint = new PrintDialog(
                UiUtil.getActiveWindowShell(),
                SWT.PRIMARY_MODAL | SWT.SHEET);
            dlgPrint.setPrinterData(getPrinterData(true));
            PrinterData printerData = dlgPrint.open();
            if (printerData == null)
            {
                return;
            }
            this.printerData = printerData;
        }

        final IApp app = App.instance();

        PageSetup pageSetup = getPageSetup();
        IPrinter basePrinter = new PrinterPrinter(pageSetup);
        // With PAGE_RANGE scope, for example startPage 2 and endPage 5, only those pages reach the
        // base printer. Any other scope prints every page.
        final IPrinter printer = printerData.scope == PrinterData.PAGE_RANGE
            ? new PageRangePrinter(
                basePrinter,
                printerData.startPage,
                printerData.endPage)
            : basePrinter;
        // A printable that is no DeltaView, such as the comparison summary, has no document.
        final IDeltaDoc dDoc = printable instanceof DeltaView
            ? ((DeltaView)printable).getInput()
            : null;

        // Inside run, pm is the Job's own monitor, which shadows the caller's monitor. The
        // caller's monitor is closed only in the done listener.
        Job job = new Job("Printing")
        {
            @Override
            protected IStatus run(
                IProgressMonitor pm)
            {
                app.scriptBoss().fireEvent(ScriptBoss.Event.PRINT_STARTED,
                    null, dDoc);
                
                IStatus status;
                try
                {
                    printable.print(printer, pm);
                    // Cancellation is checked after print returns, and a thrown
                    // OperationCanceledException is also mapped to cancel.
                    status = pm.isCanceled()
                        ? Status.CANCEL_STATUS
                        : Status.OK_STATUS;
                }
                catch (OperationCanceledException e)
                {
                    status = Status.CANCEL_STATUS;
                }
                return status;
            }
        };

        // Not a user job, so the Jobs framework shows no progress dialog for it. JobBoss's
        // listener is attached as well.
        job.setUser(false);
        job.addJobChangeListener(JobBoss.INSTANCE.jobListener());
        job.addJobChangeListener(new JobChangeAdapter()
        {
            @Override
            public void done(
                IJobChangeEvent event)
            {
                pm.done();
                printer.dispose();
                
                app.scriptBoss().fireEvent(ScriptBoss.Event.PRINT_ENDED,
                    null, dDoc);
                
                IStatus status = event.getResult();
                if (!status.isOK())
                {
                    LOG.error("Error printing.", status.getException());
                }
            }
        });
        job.schedule();
    }
    
    public PrinterData[] printers()
    {
        return Printer.getPrinterList();
    }
    
    public void printPreview(
        IPrintable printable,
        final IAction actPageSetup,
        final IAction actPrint)
    {
        try
        {
            // The field is cleared in the finally block once open returns. previewWindow therefore
            // returns the window only while this call is running, and each call builds a new
            // window.
            if (preview == null)
            {
                preview = new PrintPreviewWindow(
                    UiUtil.getActiveWindowShell(),
                    printable)
                {
                    @Override
                    protected IAction createButtonAction(
                        int btnId)
                    {
                        switch (btnId)
                        {
                        // Button ids 2 and 4 are routed to the caller's page setup and print
                        // actions. Other ids keep the window's default actions.
                        case 2:
                            return actPageSetup;
                        case 4:
                            return actPrint;
                        }
                        return super.createButtonAction(btnId);
                    }
                };
            }
            preview.open();
        }
        finally
        {
            preview = null;
        }
    }
    
    public void setPageSetup(
        PageSetup pageSetup)
    {
        // State is saved only when a different PageSetup object is given. Passing the current
        // instance saves nothing.
        if (this.pageSetup != pageSetup)
        {
            this.pageSetup = pageSetup;
            App.instance().stateBoss().saveState();
        }
    }
    
    public void setPrinterData(
        PrinterData printerData)
    {
        // Unlike setPageSetup, this does not save app state.
        this.printerData = printerData;
    }
}
