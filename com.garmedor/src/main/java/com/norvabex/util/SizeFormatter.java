/*
 * Renders a byte count as a localized string using the unit thresholds from SizeFilter.Unit and a
 * message pattern from Msg. Both methods share one NumberFormat whose fraction-digit setting the
 * first method changes, hence the class-level synchronization.
 */
package com.norvabex.util;

import com.garmedor.Msg;
import com.garmedor.structure.SizeFilter;

import java.text.NumberFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Formats sizes for humans.
 * 
 * This class is synchronized.
 * 
 */
public final class SizeFormatter {
	
    private static String BIND_STRING = Msg.SizeFormatter_bind;
    private static NumberFormat formatter = NumberFormat.getInstance();

    private SizeFormatter() {}

    public synchronized static String format(long size, int maxFractionDigits) {
		double res = size;
		formatter.setMaximumFractionDigits(maxFractionDigits);
		// The first branch whose next-larger multiplier exceeds size wins, so negative sizes and
		// anything under the KBYTES multiplier stay in bytes, while anything at or above the
		// GBYTES multiplier always uses GBYTES.
		if (size < SizeFilter.Unit.KBYTES.multiplier()) {
			return NLS.bind(BIND_STRING, formatter.format(res), SizeFilter.Unit.BYTES);
		} else if (size < SizeFilter.Unit.MBYTES.multiplier()) {
			res /= SizeFilter.Unit.KBYTES.multiplier();
			return NLS.bind(BIND_STRING, formatter.format(res), SizeFilter.Unit.KBYTES);
		} else if (size < SizeFilter.Unit.GBYTES.multiplier()) {
			res /= SizeFilter.Unit.MBYTES.multiplier();
			return NLS.bind(BIND_STRING, formatter.format(res), SizeFilter.Unit.MBYTES);
		} else {
			res /= SizeFilter.Unit.GBYTES.multiplier();
			return NLS.bind(BIND_STRING, formatter.format(res), SizeFilter.Unit.GBYTES);
		}
    }
    
    public synchronized static String format(long size) {
		return NLS.bind(BIND_STRING, formatter.format(size), SizeFilter.Unit.BYTES);
    }

}
