/*
 * Prints to an SWT Printer made from the application's stored printer data, through the IPrinter
 * job and page calls. Each startPage hands out one PrinterGC for that page, and endPage or dispose
 * must release it before another page can start. The given page setup is only kept and returned by
 * getPageSetup.
 */
package com.garmedor.ui.printing;

import com.garmedor.App;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;

public class PrinterPrinter implements IPrinter {

	private IPrinterGC gc;

	private final PageSetup pageSetup;

	private final Printer printer;

	public PrinterPrinter() {
		this(new PageSetup(false));
	}

	public PrinterPrinter(PageSetup pageSetup) {
		if (pageSetup == null)
			throw new NullPointerException("pageSetup");

		this.pageSetup = pageSetup;
		// The device is opened in the constructor, so each instance holds a printer until dispose
		// is called.
		this.printer = new Printer(App.instance().printBoss().getPrinterData(false));
	}

	@Override
	public void dispose() {
		if (gc != null) {
			gc.dispose();
			gc = null;
		}
		printer.dispose();
	}

	@Override
	public void endJob() {
		printer.endJob();
	}

	@Override
	public void endPage() {
		if (gc != null) {
			gc.dispose();
			gc = null;
		}
		printer.endPage();
	}

	@Override
	public Device getDevice() {
		return printer;
	}

	@Override
	public Rectangle getDeviceBounds() {
		// The paper in the client area's coordinates (the page's origin), so that the page setup's
		// margins are measured from the paper's edges.
		Rectangle client = printer.getClientArea();
		return printer.computeTrim(client.x, client.y, client.width, client.height);
	}

	@Override
	public Rectangle getDeviceClientArea() {
		return printer.getClientArea();
	}

	@Override
	public Point getDeviceDPI() {
		return printer.getDPI();
	}

	public PageSetup getPageSetup() {
		return pageSetup;
	}

	@Override
	public boolean startJob(String jobName) {
		return printer.startJob(jobName);
	}

	@Override
	public IPrinterGC startPage() {
		if (gc != null)
			throw new IllegalStateException("PrintPrinter#startPage() has already been called. "
					+ "To call it again, you must call PrintPrinter#endPage() first.");

		// When the printer refuses a page, null is returned and gc stays null, so startPage can be
		// called again without endPage.
		return (gc = printer.startPage() ? new PrinterGC(printer) : null);
	}
}
