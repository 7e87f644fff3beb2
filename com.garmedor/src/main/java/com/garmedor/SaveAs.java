/*
 * Provides three shared save-mode constants, each wrapping a fixed string that toString returns
 * unchanged.
 */
package com.garmedor;

public class SaveAs {

	public static final SaveAs LOCAL = new SaveAs("remote");
	public static final SaveAs PRESERVE = new SaveAs("preserve");
	public static final SaveAs REMOTE = new SaveAs("local");

	private final String saveAs;

	/**
	 * Package-private, so only code in this package can create further instances.
	 */
	SaveAs(String save) {
		this.saveAs = save;
	}

	@Override
	public String toString() {
		return saveAs;
	}

}
