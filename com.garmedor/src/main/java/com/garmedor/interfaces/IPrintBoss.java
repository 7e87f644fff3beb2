package com.garmedor.interfaces;

import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.PageSetup;
import com.garmedor.ui.printing.PrintPreviewWindow;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.printing.PrinterData;

/**
 * Keeps the page setup and printer data through getter/setter pairs, and serves the one print
 * preview window.
 */
public interface IPrintBoss {
	
	PageSetup getPageSetup();

	PrinterData getPrinterData(boolean promptIfNull);

	/**
	 * Prints the given document, with the given given printer data. Only one print
	 * job can be started at a time.
	 */
	void print(IPrintable printable, IProgressMonitor monitor, boolean batch);

	/**
	 * Returns the print preview window.
	 * 
	 * @return the print preview window
	 */
	PrintPreviewWindow previewWindow();

	/**
	 * Shows a print preview of the given printable.
	 */
	void printPreview(IPrintable printable, IAction previewAction, IAction printAction);

	/**
	 * All available printers, as opposed to the selected printer data.
	 */
	PrinterData[] printers();

	void setPageSetup(PageSetup pageSetup);

	void setPrinterData(PrinterData printerData);
	
}
