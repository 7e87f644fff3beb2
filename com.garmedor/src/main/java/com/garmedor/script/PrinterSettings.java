/*
 * Reads and writes a print job: printer name and driver, copy count with collation, duplex mode, a
 * scope with its start and end page, and an optional output file path with its print-to-file flag.
 * getInstalledPrinters is the only getter without a matching setter.
 */
package com.garmedor.script;

/**
 * The printer used to print a comparison.
 */
public interface PrinterSettings {

	public boolean getCollate();

	public int getCopyCount();

	public DuplexMode getDuplexMode();

	public int getEndPage();

	public String getFilePath();

	public String[] getInstalledPrinters();

	public String getPrinterDriver();

	public String getPrinterName();

	public boolean getPrintToFile();

	public PrintScope getScope();

	public int getStartPage();

	public void setCollate(boolean collate);

	public void setCopyCount(int copyCount);

	public void setDuplexMode(DuplexMode duplexMode);

	public void setEndPage(int endPage);

	public void setFilePath(String path);

	public void setPrinterDriver(String driver);

	public void setPrinterName(String name);

	public void setPrintToFile(boolean printToFile);

	public void setScope(PrintScope scope);

	public void setStartPage(int startPage);
}
