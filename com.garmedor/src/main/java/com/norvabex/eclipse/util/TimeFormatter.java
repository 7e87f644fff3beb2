/*
 * Formats second and millisecond spans and epoch-millisecond timestamps as localized text from Msg
 * templates. formatDelta climbs a unit ladder from seconds to years and shows the chosen unit with
 * the next smaller one as remainder. formatMilliDelta adds a sub-ten-second path with two
 * decimals. Timestamp methods use DateFormat instances cached per default locale. All public
 * methods are static synchronized on the class, the same lock ensureDateFormats takes, so the
 * shared formats are never used by two threads at once.
 */
package com.norvabex.eclipse.util;

import static com.norvabex.eclipse.util.TimeUnit.DAYS;
import static com.norvabex.eclipse.util.TimeUnit.HOURS;
import static com.norvabex.eclipse.util.TimeUnit.MINUTES;
import static com.norvabex.eclipse.util.TimeUnit.MONTHS;
import static com.norvabex.eclipse.util.TimeUnit.SECONDS;
import static com.norvabex.eclipse.util.TimeUnit.YEARS;

import com.garmedor.Msg;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.osgi.util.NLS;

public final class TimeFormatter {

    private static String                BIND              = Msg.TimeFormatter_bind;
    private static String                BIND_ABOUT        = Msg.TimeFormatter_about;
    private static String                BIND_DAYS         = Msg.TimeFormatter_bindDays;
    private static String                BIND_HOURS        = Msg.TimeFormatter_bindHours;
    private static String                BIND_MINUTES      = Msg.TimeFormatter_bindMinutes;
    private static String                BIND_MONTHS       = Msg.TimeFormatter_bindMonths;
    private static String                BIND_SHORT_DATE_TIME = Msg.TimeFormatter_bindDateTime;
    private static String                BIND_YEARS        = Msg.TimeFormatter_bindYears;

    private static final String INVALID_DATE = "--/--/-- --:--:--";              //$NON-NLS-1$

    // Date format caches. Rebuilt lazily if the default locale changes.
    private static volatile DateFormat longDate;
    private static volatile DateFormat shortDate;
    private static volatile DateFormat shortTime;
    private static volatile Locale cachedLocale;

    private static void ensureDateFormats()
    {
        Locale current = Locale.getDefault();
        // Locales are compared by identity, so an equal but distinct Locale object also causes a
        // rebuild; the unlocked check lets the common case skip the lock.
        if (cachedLocale == current) return;
        synchronized (TimeFormatter.class) {
            if (cachedLocale == current) return;
            // LONG/LONG for date-time, SHORT for date, "HH:mm:ss" for time
            longDate  = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, current);
            shortDate = DateFormat.getDateInstance(DateFormat.SHORT, current);
            shortTime = new SimpleDateFormat("HH:mm:ss", current);
            // Written last: because it is volatile, a thread that reads the new locale also sees
            // the three formats assigned before it.
            cachedLocale = current;
        }
    }


    /**
     * delta is in seconds. Each branch divides by the current unit and takes the remainder in the
     * next smaller one. For example, one hour plus 30 minutes gives hours 1 and minutes 30 via
     * BIND_HOURS, while a whole number of hours drops the remainder and uses BIND with the hour
     * label.
     */
    public static synchronized String formatDelta(long delta)
    {
        if (delta < MINUTES.toSeconds())
        {
            // Zero and negative deltas skip the "about" form and are printed as plain seconds.
            if (delta > 0 && delta <= 5) {
                return NLS.bind(BIND_ABOUT, delta);
            }
            return NLS.bind(BIND, delta, SECONDS.label());
        }

        if (delta < HOURS.toSeconds())
        {
            short seconds = (short)(delta % MINUTES.toSeconds());
            short minutes = (short)(delta / MINUTES.toSeconds());

            if (seconds != 0)
                 return NLS.bind(BIND_MINUTES, minutes, seconds);
            else return NLS.bind(BIND,         minutes, MINUTES.label());
        }

        if (delta < DAYS.toSeconds())
        {
            short minutes = (short)(delta % HOURS.toSeconds() / MINUTES.toSeconds());
            short hours   = (short)(delta / HOURS.toSeconds());

            if (minutes != 0)
                 return NLS.bind(BIND_HOURS, hours,   minutes);
            else return NLS.bind(BIND,       hours,   HOURS.label());
        }

        if (delta < MONTHS.toSeconds())
        {
            short hours = (short)(delta %  DAYS.toSeconds() / HOURS.toSeconds());
            short days  = (short)(delta /  DAYS.toSeconds());

            if (hours != 0)
                 return NLS.bind(BIND_DAYS, days,   hours);
            else return NLS.bind(BIND,      days,   DAYS.label());
        }

        if (delta < YEARS.toSeconds())
        {
            short days   = (short)(delta % MONTHS.toSeconds() /  DAYS.toSeconds());
            short months = (short)(delta /  MONTHS.toSeconds());

            if (days != 0)
                 return NLS.bind(BIND_MONTHS, months, days);
            else return NLS.bind(BIND,        months, MONTHS.label());
        }

        {
            short months = (short)(delta % YEARS.toSeconds()  /  MONTHS.toSeconds());
            short years  = (short)(delta /  YEARS.toSeconds());

            if (months != 0)
                 return NLS.bind(BIND_YEARS, years, months);
            else return NLS.bind(BIND,       years, YEARS.label());
        }
    }

    public static synchronized String formatLong(long time)
    {
        ensureDateFormats();
        String longFormat = longDate.format(Long.valueOf(time));
        // Zero still goes through the formatter, so the epoch date is shown with the note
        // appended.
        if (time == 0) {
            return longFormat + " (most likely missing or improperly set)";
        }
        return longFormat;
    }

    public static synchronized String formatMilliDelta(long delta)
    {
        if (delta < 0) throw new IllegalArgumentException("delta");

        // Below ten seconds the fraction is kept: 1234 ms becomes 1.234 and rounds to 1.23. From
        // ten seconds on, the milliseconds are truncated to whole seconds and passed to
        // formatDelta. Both results are lower-cased in full.
        if (delta < 10000L)
        {
            float seconds = delta/1000.0f;
            seconds = round(seconds, 2);
            return NLS.bind(BIND, seconds, SECONDS.label()).toLowerCase();
        }

        return formatDelta(delta / 1000L).toLowerCase();
    }

    public static synchronized String formatShort(long time)
    {
        // Zero returns the placeholder before the formats are built or used.
        if (time == 0) {
            return INVALID_DATE;
        }
        ensureDateFormats();
        return NLS.bind(BIND_SHORT_DATE_TIME,
                        shortDate.format(Long.valueOf(time)),
                        shortTime.format(Long.valueOf(time)));
    }

    /**
     * Rounding with floats using UP_HALF rounding
     *
     * @param d         - Value to round off
     * @param decimalPlace -  Number of deicmal places to return
     * @return Rounded off value
     */
    public static synchronized float round(float d, int decimalPlace) {

        // Going through Float.toString rounds the float's shortest decimal form rather than its
        // exact binary value, so 1.235f rounds half-up to 1.24 at two places.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }
    /**
     * Utilities class not instantiable
     *
     */
    private TimeFormatter() { /* Not instantiable */ }
}
