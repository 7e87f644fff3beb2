/*
 * Exposes the print settings to scripts as a thin view over SWT PrinterData obtained from the
 * print manager. Every getter and setter calls printBoss.getPrinterData(false) afresh and reads or
 * writes one field of the result in place; nothing is cached here. Setters validate their argument
 * first and throw before touching the data, so a rejected call leaves the settings unchanged. The
 * duplex and scope accessors translate between SWT's int codes and the script enums. toString
 * lists the result of getPrinterData(true) followed by every installed printer.
 */
package com.garmedor.internal.script;

import com.garmedor.interfaces.IPrintBoss;
import com.garmedor.script.DuplexMode;
import com.garmedor.script.PrintScope;
import com.norvabex.util.OS;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.printing.PrinterData;

public class PrinterSettings implements com.garmedor.script.PrinterSettings {

	/**
	 * Resolved once when the object is constructed, so the application instance must already exist
	 * by then.
	 */
	IPrintBoss printBoss = com.garmedor.App.instance().printBoss();
	
	/**
	 * Package-private: only code in this package can create instances.
	 */
	PrinterSettings() {
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		
		// Uses getPrinterData(true) here, unlike the accessors below, which all pass false.
		b.append("Default: ").append(printBoss.getPrinterData(true));
		
		PrinterData[] printers = printBoss.printers();
		b.append("\n\tInstalled Printers: ").append(printers.length);
		for (int i=0; i<printers.length; i++) {
			PrinterData printer = printers[i];
			// Each printer is listed with its array index, e.g. "0: " followed by the
			// PrinterData's own toString.
			b.append("\n\t\t").append(i).append(": ").append(printer);
		}
		
		return b.toString();
	}

	@Override
	public boolean getCollate() {
		return printBoss.getPrinterData(false).collate;
	}

	@Override
	public int getCopyCount() {
		return printBoss.getPrinterData(false).copyCount;
	}

	@Override
	public DuplexMode getDuplexMode() {
		int duplex = printBoss.getPrinterData(false).duplex;
		DuplexMode duplexMode;
		// -1 default, 0 none, 1 long edge, 2 short edge
		switch(duplex) {
			case -1:
				duplexMode = DuplexMode.DEFAULT;
				break;
			case 0:
				duplexMode = DuplexMode.NONE;
				break;
			case 1:
				duplexMode = DuplexMode.LONG_EDGE;
				break;
			case 2:
				duplexMode = DuplexMode.SHORT_EDGE;
				break;
			default:
				// Any other code, say 3, fails the assert when assertions are enabled and
				// otherwise falls back to DEFAULT.
				assert false;
				duplexMode = DuplexMode.DEFAULT;
		}
		return duplexMode;
	}

	@Override
	public int getEndPage() {
		return printBoss.getPrinterData(false).endPage;
	}

	@Override
	public String getFilePath() {
		return printBoss.getPrinterData(false).fileName;
	}

	@Override
	public String[] getInstalledPrinters() {
		PrinterData[] printers = printBoss.printers();
		
		List<String> _printers = new LinkedList<String>();
		for (PrinterData printer : printers) {
			_printers.add(printer.name);
		}

		// Names keep the order of printers(); with no printers installed the result is an empty
		// array.
		return _printers.toArray(new String[printers.length]);
	}

	@Override
	public String getPrinterDriver() {
		return printBoss.getPrinterData(false).driver;
	}

	@Override
	public String getPrinterName() {
		return printBoss.getPrinterData(false).name;
	}

	@Override
	public boolean getPrintToFile() {
		return printBoss.getPrinterData(false).printToFile;
	}

	@Override
	public PrintScope getScope() {
		int scope = printBoss.getPrinterData(false).scope;
		PrintScope printScope;
		switch(scope) {
			case PrinterData.ALL_PAGES:
				printScope = PrintScope.ALL_PAGES;
				break;
			case PrinterData.PAGE_RANGE:
				printScope = PrintScope.PAGE_RANGE;
				break;
			default:
				// Any scope other than these two SWT constants fails the assert when assertions
				// are on and is otherwise reported as ALL_PAGES.
				assert false;
				printScope = PrintScope.ALL_PAGES;
		}
		return printScope;
	}

	@Override
	public int getStartPage() {
		return printBoss.getPrinterData(false).startPage;
	}

	@Override
	public void setCollate(boolean collate) {
		printBoss.getPrinterData(false).collate = collate;
	}

	@Override
	public void setCopyCount(int copyCount) {
		// Zero and negative counts are rejected; 1 is the smallest accepted value.
		if (copyCount < 1) {
			throw new IllegalArgumentException("'copyCount' cannot be less than 1.");
		}
		printBoss.getPrinterData(false).copyCount = copyCount;
	}

	@Override
	public void setDuplexMode(DuplexMode duplexMode) {
		if (duplexMode == null) {
			throw new NullPointerException("'duplexMode' cannot be null .");
		}
		int intDuplex;
		
		// Inverse of the mapping in getDuplexMode, so a set followed by a get returns the same
		// mode when getPrinterData(false) hands back the same instance both times.
		switch (duplexMode) {
			case NONE:
				intDuplex = 0;
				break;
			case LONG_EDGE:
				intDuplex = 1;
				break;
			case SHORT_EDGE:
				intDuplex = 2;
				break;
			case DEFAULT:
				intDuplex = -1;
				break;
			default:
				assert false;
				intDuplex = -1;
		}
		
		printBoss.getPrinterData(false).duplex = intDuplex;
	}

	@Override
	public void setEndPage(int endPage) {
		// Rejects values below 1; 1 itself is accepted.
		if (endPage < 1) {
			throw new IllegalArgumentException("Please specify an 'endPage' value larger than 1.");
		}
		printBoss.getPrinterData(false).endPage = endPage;
	}

	@Override
	public void setFilePath(String path) {
		// The platform check runs before the null and empty checks, so off that platform even a
		// null path raises UnsupportedOperationException.
		if (!OS.OSX) {
			throw new UnsupportedOperationException("Printing to a PDF file is only supported on Mac OS X");
		}
		if (path == null) {
			throw new NullPointerException("'path' cannot be null.");
		}
		if (path.isEmpty()) {
			throw new IllegalArgumentException("'path' cannot be empty.");
		}
		printBoss.getPrinterData(false).fileName = path;
	}

	@Override
	public void setPrinterDriver(String driver) {
		if (driver == null) {
			throw new NullPointerException("'driver' cannot be null.");
		}
		if (driver.isEmpty()) {
			throw new IllegalArgumentException("'driver' cannot be empty.");
		}
		printBoss.getPrinterData(false).driver = driver;
	}

	@Override
	public void setPrinterName(String name) {
		if (name == null) {
			throw new NullPointerException("'name' cannot be null.");
		}
		if (name.isEmpty()) {
			throw new IllegalArgumentException("'name' cannot be empty.");
		}
		printBoss.getPrinterData(false).name = name;
	}

	@Override
	public void setPrintToFile(boolean printToFile) {
		// Throws whenever OS.OSX is false, including when clearing the flag with false.
		if (!OS.OSX) {
			throw new UnsupportedOperationException("Printing to a PDF file is only available on Mac OS X");
		}
		printBoss.getPrinterData(false).printToFile = printToFile;
	}

	@Override
	public void setScope(PrintScope scope) {
		if (scope == null) {
			throw new NullPointerException("'scope' cannot be null.");
		}
		int intScope;
		switch (scope) {
			case ALL_PAGES:
				intScope = PrinterData.ALL_PAGES;
				break;
			case PAGE_RANGE:
				intScope = PrinterData.PAGE_RANGE;
				break;
			default:
				assert false;
				intScope = PrinterData.ALL_PAGES;
		}
		printBoss.getPrinterData(false).scope = intScope;
	}

	@Override
	public void setStartPage(int startPage) {
		if (startPage < 1) {
			throw new IllegalArgumentException("'startPage' must be equal or larger than 1.");
		}
		printBoss.getPrinterData(false).startPage = startPage;
	}
}
