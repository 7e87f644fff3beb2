package com.norvabex.util;

import java.text.NumberFormat;

/**
 * Turns a byte count into text with a unit from B up to GB. It uses the default locale's number
 * format with 0 to 2 fraction digits.
 */
public final class SizeFormatHelper {

	/** Prevents an instance creation. */
	private SizeFormatHelper() {

		// Do nothing
	}

	/**
	 * Tracks units.
	 */
	private static final String UNITS[]= {
			" B", " KB", " MB", " GB"
	};

	/** The formatter used. */
	private static NumberFormat formatter= NumberFormat.getInstance();

	/**
	 * The minimum number of fraction digits is 0.  In other words, 
	 * an integral number will print number and then unit.
	 */
	static {
		formatter.setMinimumFractionDigits(0);
		formatter.setMaximumFractionDigits(2);
	}

	/**
	 * Formats the size.
	 */
	public static String format(long size) {
		int unit_index= 0;
		long power_increment= 1;
		int i= 0;
		while (i < UNITS.length - 1) {
			long quotient= size / power_increment;

			// Use the next unit once the quotient reaches 1000, unless it
			// stays below 100000 and divides evenly by the current unit.
			if (quotient >= 1000)
				if (quotient >= 100000 || size % power_increment != 0) {
					unit_index++;
					power_increment *= 1024;
					i++;
					continue;
				} else
					break;
			else
				break;
		}
		double number= size;
		if (1 != power_increment) number/= power_increment;
		StringBuilder buffer= new StringBuilder(formatter.format(number));
		buffer.append(UNITS[unit_index]);
		return buffer.toString();
	}

}
