/*
 * Turns byte counts into localized text through a Msg template that receives a formatted number
 * and a SizeFilter unit. One form prints the raw count in bytes. The other scales to the largest
 * unit whose multiplier the size reaches, limits the fraction digits, and treats -1 as unknown.
 */
package com.norvabex.eclipse.util;

import static com.garmedor.structure.SizeFilter.Unit.BYTES;
import static com.garmedor.structure.SizeFilter.Unit.GBYTES;
import static com.garmedor.structure.SizeFilter.Unit.KBYTES;
import static com.garmedor.structure.SizeFilter.Unit.MBYTES;

import com.garmedor.Msg;

import java.text.NumberFormat;

import org.eclipse.osgi.util.NLS;

public final class SizeFormatter {

    private static String        BIND_STRING = Msg.SizeFormatter_bind;
    /**
     * Shared NumberFormat is not thread-safe, so format(long) synchronizes on it; format(long, int)
     * uses its own instance.
     */
    private static NumberFormat  formatter   = NumberFormat.getInstance();
    /**
     * Constant denoting unknown size ({@value}).
     */
    private static final String UNKNOWN_SIZE = "--"; //$NON-NLS-1$

    /**
     * Never scales: every size, including -1, is shown in BYTES with the shared formatter's
     * default fraction digits.
     */
    public static String format(long size)
    {
        synchronized (formatter) {
            return NLS.bind(BIND_STRING, formatter.format(size), BYTES);
        }
    }

    public static String format(long size, int maxDigits)
    {
        if (size < -1)
            throw new IllegalArgumentException("Resource size cannot be a negative number; size=" + size); //$NON-NLS-1$

        if (size == -1)
            return UNKNOWN_SIZE;

        // The double keeps the fraction when dividing by a multiplier; a fresh NumberFormat per
        // call keeps maxDigits out of the shared instance.
        double dSize = size;
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(maxDigits);

        // Thresholds are checked smallest first: a size equal to the MBYTES multiplier fails the
        // first two tests and is printed as 1 in MBYTES.
        if (size < KBYTES.multiplier())
            return NLS.bind(BIND_STRING, formatter.format(dSize), BYTES);

        if (size < MBYTES.multiplier())
            return NLS.bind(BIND_STRING, formatter.format(dSize / KBYTES.multiplier()), KBYTES);

        if (size < GBYTES.multiplier())
            return NLS.bind(BIND_STRING, formatter.format(dSize / MBYTES.multiplier()), MBYTES);

        return NLS.bind(BIND_STRING, formatter.format(dSize / GBYTES.multiplier()), GBYTES);
    }

    public static String formatLong(long size)
    {
        // Any other negative value reaches format(long) and is printed, not rejected.
        if (size == -1)
            return "Unknown size"; //$NON-NLS-1$
        else
            return format(size);
    }

    /**
     * Utilities class not instantiable
     *
     */
    private SizeFormatter() { /* Not instantiable */ }
}
