/*
 * Holds the page-setup settings for printing and keeps each one mirrored in the global preference
 * store. These are text for three header and three footer slots, four margins with a unit, the
 * orientation, and flags for printing the header and footer. When the constructor is given true,
 * every value is loaded from that store through the public setters. Each setter writes to the
 * field and the store only when the value changes, so loading a matching value costs no write.
 * Orientation lives in the application's current printer data when there is any, and in a local
 * field otherwise. The slot getters return empty text while their band is switched off.
 */
package com.garmedor.ui.printing;

import static com.garmedor.PrefKey.*;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.internal.ui.printing.dialogs.PageSetupDialog;
import com.garmedor.script.MarginUnit;
import com.garmedor.script.Role;
import com.norvabex.ObjectUtil;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.printing.PrinterData;

public class PageSetup implements Cloneable {
	
	public static final String _PREFIX = PageSetup.class.getName();
	
	/** Default value. */
	public static final String DEF_FTR_CENTER = "";
	
	/** Default value. */
	public static final String DEF_FTR_LEFT = PageSetupDialog.TEMPL_PG_NUM;
	
	/** Default value. */
	public static final String DEF_FTR_RIGHT = "<DateTime/>";

	/** Default value. */
	public static final String DEF_HDR_CENTER = PageSetupDialog.PATH_TAGS.get(Role.REF);
	
	/** Default value. */
	public static final String DEF_HDR_LEFT = PageSetupDialog.PATH_TAGS.get(Role.ONE);
	
	/** Default value. */
	public static final String DEF_HDR_RIGHT = PageSetupDialog.PATH_TAGS.get(Role.TWO);

	/** Default value. */
	public static final float DEF_MARGIN_BOTTOM = 0.75F; // in
	
	/** Default value. */
	public static final float DEF_MARGIN_LEFT = 0.5F; // in
	
	/** Default value. */
	public static final float DEF_MARGIN_RIGHT = 0.5F; // in
	
	/** Default value. */
	public static final float DEF_MARGIN_TOP = 0.75F; // in
	
	/**
	 * These initial values remain only when the constructor is given false; otherwise
	 * initializeFromPrefs replaces each of them.
	 */
	private String ftrCenter = DEF_FTR_CENTER;
	
	private String ftrLeft = DEF_FTR_LEFT;
	
	private String ftrRight = DEF_FTR_RIGHT;
	
	private String hdrCenter = DEF_HDR_CENTER;
	
	private String hdrLeft = DEF_HDR_LEFT;
	
	private String hdrRight = DEF_HDR_RIGHT;
	
	/**
	 * Margins are read in the unit held in margUnit; the inch defaults match the INCH default
	 * below, and the setters reject negative values.
	 */
	private float margBottom = DEF_MARGIN_BOTTOM;
	
	private float margLeft = DEF_MARGIN_LEFT;
	
	private float margRight = DEF_MARGIN_RIGHT;
	
	private float margTop = DEF_MARGIN_TOP;
	
	private MarginUnit margUnit = MarginUnit.INCH;
	
	// Used only when no printer data is available.
	private int orientation = PrinterData.PORTRAIT;
	
	/**
	 * Every setter writes its change through this store, so a clone shares it with the object it
	 * came from.
	 */
	private IPreferenceStore prefs = PrefUtil.getGlobalPrefs();		
	
	private boolean printFooter = true;
	
	private boolean printHeader = true;


	/**
	 * When initFromPrefs is true, loads every setting from the global preferences, replacing the
	 * field defaults. A setter call only writes back when the loaded value differs from the current one.
	 */
	public PageSetup(boolean initFromPrefs) {
		if (initFromPrefs) {
			// Field initializers run before this body, so prefs is already set when the setters
			// called from here write back.
			initializeFromPrefs();
		}
	}


	/**
	 * super.clone copies fields shallowly: the copy keeps the same preference store, and
	 * orientation still resolves through the shared printer data.
	 */
	@Override
	public PageSetup clone() throws CloneNotSupportedException {
		return (PageSetup) super.clone();
	}		
	

	@Override
	public String toString() {
		return
			"Footer: center='" + ftrCenter + "', left='" + 
				ftrLeft + "', right='" + ftrRight + "';\n\t" +
			"Header: center='" + hdrCenter + "', left='" + hdrLeft + "', right='" +
				hdrRight + "';\n\t"
			+ "Margins: bottom=" + 
				margBottom + ", left=" + margLeft + ", right=" + margRight + 
				", top=" + margTop + " in " + margUnit + ";\n\t" +
			"Orientation=" + orientation + ", printFooter=" + printFooter + 
				", printHeader=" + printHeader;
	}
	
	
	
	/**
	 * Returns an empty string while footer printing is off. Any key
	 * other than the three footer keys throws IllegalArgumentException.
	 */
	public String getFooter(PrefKey footer) {
		
		if (!getPrintFooter()) return "";
		
		switch (footer) {
		
		case P_FOOTER_CENTER:
			return getFooterCenter();
			
		case P_FOOTER_LEFT:
			return getFooterLeft();
			
		case P_FOOTER_RIGHT:
			return getFooterRight();	
		}
		
		throw new IllegalArgumentException("footer");
	}
	
	
	public String getFooterCenter() {
		return ftrCenter;
	}
	
	
	public String getFooterLeft() {
		return ftrLeft;
	}
	
	
	public String getFooterRight() {
		return ftrRight;
	}
	
	
	/**
	 * Returns the text for a header slot, or empty text while header printing is off, and throws
	 * for any key that is not a header key. A null threeWay counts as true. With false, left shows
	 * the center text and right shows the left text, so the defaults print DEF_HDR_CENTER at left
	 * and DEF_HDR_LEFT at right.
	 */
	public String getHeader(PrefKey header, Boolean threeWay) {
		
		if (!getPrintHeader()) return "";
		
		switch (header) {
		
		// In two-way layout the headers shift one slot and the center stays empty
		case P_HEADER_CENTER:
			return threeWay == null || threeWay ? getHeaderCenter() : "";
			
		case P_HEADER_LEFT:
			return threeWay == null || threeWay ? getHeaderLeft() : getHeaderCenter();
			
		case P_HEADER_RIGHT:
			return threeWay == null || threeWay ? getHeaderRight() : getHeaderLeft();		
		}
		
		throw new IllegalArgumentException("header");
	}
	
	
	public String getHeaderCenter() {
		return hdrCenter;
	}

	
	public String getHeaderLeft() {
		return hdrLeft;
	}
	
	
	public String getHeaderRight() {
		return hdrRight;
	}
	
	
	public float getMarginBottom() {
		return margBottom;
	}
	
	
	public float getMarginLeft() {
		return margLeft;
	}
	
	
	public float getMarginRight() {
		return margRight;
	}


	public float getMarginTop() {
		return margTop;
	}


	public MarginUnit getMarginUnits() {
		return margUnit;
	}


	/**
	 * Returns the orientation of the current printer data if there is
	 * any, else the locally stored one.
	 */
	public int getOrientation() {
	
		PrinterData printer = App.instance().printBoss().
			getPrinterData(true);
		
		// Once printer data exists, the local field is ignored, so a value stored there earlier
		// does not reach the printer.
		int result = printer != null ?
			printer.orientation : orientation;
			
		return result;
	}

	
	public boolean getPrintFooter() {
		return printFooter;
	}

	
	public boolean getPrintHeader() {
		return printHeader;
	}


	// Called from constructor to load the stored page settings.
	private void initializeFromPrefs() {
		
		// This local lookup shadows the field: values are read through it, while the setters below
		// write through the field.
		IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
		
		// The unit is kept in the store as its string form, the same form setMarginUnits writes,
		// and is parsed back here.
		MarginUnit unit = MarginUnit.fromString(prefs.
			getString(P_MARGIN_UNIT.toString()));
		setMarginUnits(unit);
		
		// If the store has no value or default for a key, IPreferenceStore returns 0, so that
		// margin becomes zero. A negative stored margin makes its setter throw, which aborts
		// construction.
		setMarginBottom(prefs.
			getFloat(P_MARGIN_BOTTOM.toString()));
		
		setMarginLeft(prefs.
			getFloat(P_MARGIN_LEFT.toString()));
		
		setMarginRight(prefs.
			getFloat(P_MARGIN_RIGHT.toString()));
	
		setMarginTop(prefs.
			getFloat(P_MARGIN_TOP.toString()));
						
		// A missing key yields empty text, so the matching slot would print nothing rather than
		// its DEF_ default.
		setFooterCenter(prefs.
			getString(P_FOOTER_CENTER.toString()));
	
		setFooterLeft(prefs.
			getString(P_FOOTER_LEFT.toString()));
			
		setFooterRight(prefs.
			getString(P_FOOTER_RIGHT.toString()));
			
		setHeaderCenter(prefs.
			getString(P_HEADER_CENTER.toString()));

		setHeaderLeft(prefs.
			getString(P_HEADER_LEFT.toString()));

		setHeaderRight(prefs.
			getString(P_HEADER_RIGHT.toString()));
			
		setPrintFooter(prefs.
			getBoolean(P_PRINT_FOOTER.toString()));
			
		setPrintHeader(prefs.
			getBoolean(P_PRINT_HEADER.toString()));
			
		// Orientation is loaded through setOrientation, which compares against the effective
		// orientation and routes the value into printer data when there is any.
		setOrientation(prefs.
			getInt(P_ORIENTATION.toString()));
	}


	/**
	 * The key is compared with the string form of the footer PrefKey constants. Any other string
	 * throws IllegalArgumentException, and a null key fails on the equals call.
	 */
	public void setFooter(String footer, String value) {
		
		if (footer.equals(P_FOOTER_CENTER.toString())) {
			
			setFooterCenter(value);
		} 
		else if (footer.equals(P_FOOTER_LEFT.toString())) {
		
			setFooterLeft(value);
		}
		else if (footer.equals(P_FOOTER_RIGHT.toString())) {
			
			setFooterRight(value);
		} 
		else {
			throw new IllegalArgumentException();
		}
	}


	public void setFooterCenter(String text) {

		// The store is written only on a real change, so repeated calls with the same text leave
		// the preferences untouched.
		if (!ObjectUtil.areEqual(ftrCenter, text)) {		
			ftrCenter = text;
			prefs.setValue(P_FOOTER_CENTER.toString(), text);
		}
	}
	
	
	public void setFooterLeft(String text) {

		if (!ObjectUtil.areEqual(ftrLeft, text)) {
			ftrLeft = text;
			prefs.setValue(P_FOOTER_LEFT.toString(), text);
		}
	}
	
	
	public void setFooterRight(String text) {

		if (!ObjectUtil.areEqual(ftrRight, text)) {
			ftrRight = text;
			prefs.setValue(P_FOOTER_RIGHT.toString(), text);
		}
	}


	/**
	 * Works like setFooter, but for the three header keys.
	 */
	public void setHeader(String header, String value) {

		if (header.equals(P_HEADER_CENTER.toString())) {			
			setHeaderCenter(value);			
		} 
		else if (header.equals(P_HEADER_LEFT.toString())) {
			setHeaderLeft(value);
		}
		else if (header.equals(P_HEADER_RIGHT.toString())) {
			setHeaderRight(value);
		} 
		else {
			throw new IllegalArgumentException();
		}
	}


	public void setHeaderCenter(String text) {

		if (!ObjectUtil.areEqual(hdrCenter, text)) {		
			hdrCenter = text;
			prefs.setValue(P_HEADER_CENTER.toString(), text);
		}
	}
	
	
	public void setHeaderLeft(String text) {

		if (!ObjectUtil.areEqual(hdrLeft, text)) {
			hdrLeft = text;
			prefs.setValue(P_HEADER_LEFT.toString(), text);
		}
	}
	
	
	public void setHeaderRight(String text) {

		if (!ObjectUtil.areEqual(hdrRight, text)) {
			hdrRight = text;
			prefs.setValue(P_HEADER_RIGHT.toString(), text);
		}
	}


	/**
	 * Each of the four margin keys is matched by its string form and sent to its setter, which
	 * keeps the non-negative check.
	 */
	public void setMargin(String margin, float value) {
		
		if (margin.equals(P_MARGIN_BOTTOM.toString())) {			
			setMarginBottom(value);			
		} 
		else if (margin.equals(P_MARGIN_LEFT.toString())) {
			setMarginLeft(value);
		}
		else if (margin.equals(P_MARGIN_RIGHT.toString())) {
			setMarginRight(value);
		} 
		else if (margin.equals(P_MARGIN_TOP.toString())) {			
			setMarginTop(value);			
		} 
		else {
			throw new IllegalArgumentException();
		}
	}


	public void setMarginBottom(float margBottom) {

		// The negative check runs only after a change is seen, and before any assignment. For
		// example, setMarginBottom(-1) on 0.75 throws and leaves both the field and the store at
		// 0.75.
		if (this.margBottom != margBottom) {
			
			if (margBottom < 0) throw new IllegalArgumentException();
			this.margBottom = margBottom;
			prefs.setValue(P_MARGIN_BOTTOM.toString(), margBottom);
		}
	}
	
	
	public void setMarginLeft(float margLeft) {
		
		if (this.margLeft != margLeft) {
			
			if (margLeft < 0) throw new IllegalArgumentException("margLeft");
			this.margLeft = margLeft;
			prefs.setValue(P_MARGIN_LEFT.toString(), margLeft);
		}		
	}
	
	
	public void setMarginRight(float margRight) {
		
		if (this.margRight != margRight) {
			
			if (margRight < 0) throw new IllegalArgumentException("margRight");				
			this.margRight = margRight;
			prefs.setValue(P_MARGIN_RIGHT.toString(), margRight);
		}		
	}
	

	public void setMarginTop(float margTop) {
		
		if (this.margTop != margTop) {
			
			if (margTop < 0) throw new IllegalArgumentException("margTop");				
			this.margTop = margTop;
			prefs.setValue(P_MARGIN_TOP.toString(), margTop);
		}		
	}
	
	
	public void setMarginUnits(MarginUnit unit) {

		// Only a different unit is stored. Existing margin numbers are not converted, so they are
		// then read in the new unit.
		if (margUnit != unit) {			
			margUnit = unit;
			prefs.setValue(P_MARGIN_UNIT.toString(), unit.toString());
		}
	}


	public void setOrientation(int newOrientation) {
		
		// Compares against the effective value, printer data first, so a request matching the
		// printer's current orientation changes nothing.
		int oldOrientation = getOrientation();
		
		if (oldOrientation != newOrientation) {			
			
			// Only PORTRAIT or LANDSCAPE is expected; this is checked only when assertions are
			// enabled.
			assert PrinterData.PORTRAIT == newOrientation || 
				PrinterData.LANDSCAPE == newOrientation;
			
			// set orientation in data object if present
			// else in Page Setup save for use later
			PrinterData printerData = 
				App.instance().printBoss().getPrinterData(true);
			if (printerData != null) {
				printerData.orientation = newOrientation;
			} 
			else {
				orientation = newOrientation;
			}
			
			// The preference is written in both branches, so the chosen orientation persists even
			// when it went into printer data.
			prefs.setValue(P_ORIENTATION.toString(), newOrientation);
		}
	}
	
	
	public void setPrintFooter(boolean printFooter) {

		// This flag gates getFooter, which returns empty text for every footer slot while it is
		// false.
		if (this.printFooter != printFooter) {
			
			this.printFooter = printFooter;
			prefs.setValue(P_PRINT_FOOTER.toString(), printFooter);
		}	
	}
	

	public void setPrintHeader(boolean printHeader) {

		// This flag gates getHeader in the same way, for all three header slots and in either
		// layout.
		if (this.printHeader != printHeader) {
			
			this.printHeader = printHeader;
			prefs.setValue(P_PRINT_HEADER.toString(), printHeader);
		}
	}
}
