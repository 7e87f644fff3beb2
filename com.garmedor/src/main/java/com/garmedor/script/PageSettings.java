/*
 * Describes a printed page: left, center and right texts for header and footer, flags for printing
 * each, four float margins with their MarginUnit, and the orientation. Texts and margins are
 * read-only here; only the unit, orientation and the two flags have setters.
 */
package com.garmedor.script;

/**
 * The page setup used to print a comparison.
 */
public interface PageSettings {

	public String getFooterCenter();

	public String getFooterLeft();

	public String getFooterRight();

	public String getHeaderCenter();

	public String getHeaderLeft();

	public String getHeaderRight();

	public float getMarginBottom();

	public float getMarginLeft();

	public float getMarginRight();

	public float getMarginTop();

	public MarginUnit getMarginUnit();

	public PageOrientation getOrientation();

	public boolean getPrintFooter();

	public boolean getPrintHeader();

	public void setMarginUnit(MarginUnit unit);

	public void setOrientation(PageOrientation orientation);

	public void setPrintFooter(boolean printFooter);

	public void setPrintHeader(boolean printHeader);
}
