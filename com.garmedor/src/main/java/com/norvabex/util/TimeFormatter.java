/*
 * Produces human-readable durations and localized date and time strings from Msg patterns bound
 * with NLS. formatDelta takes seconds and splits them into a whole count of the largest fitting
 * unit plus a remainder in the next smaller one. formatMilliDelta takes milliseconds and either
 * shows fractional seconds or hands off to formatDelta. All public methods are static synchronized
 * on the class, which guards the shared DateFormat instances; the nested call from
 * formatMilliDelta re-enters the same lock.
 */
package com.norvabex.util;

import com.garmedor.Msg;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.eclipse.osgi.util.NLS;

/**
 * Formats times for humans.
 * 
 * This class is synchronized.
 * 
 */
public final class TimeFormatter {
	
	private static String BIND = Msg.TimeFormatter_bind;
	private static String BIND_SHORT_DATE_TIME = Msg.TimeFormatter_bindDateTime;
	private static String BIND_MINUTES = Msg.TimeFormatter_bindMinutes;
	private static String BIND_HOURS = Msg.TimeFormatter_bindHours;
	private static String BIND_DAYS = Msg.TimeFormatter_bindDays;
	private static String BIND_MONTHS = Msg.TimeFormatter_bindMonths;
	private static String BIND_YEARS = Msg.TimeFormatter_bindYears;
	private static String BIND_ABOUT = Msg.TimeFormatter_about;
	
	private TimeFormatter() {}
	
	/**
	 * DateFormat instances are not thread-safe; formatLong and formatShort use them only while
	 * synchronized on the class.
	 */
	private static final DateFormat longDate = 
			DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	
	private static final DateFormat shortDate = 
			DateFormat.getDateInstance(DateFormat.SHORT);
	
	private static final DateFormat shortTime =
			new SimpleDateFormat("HH:mm:ss");
	
	public synchronized static String formatDelta(long delta) {
		short leftover, whole;
		
		// delta is in seconds; values up to 5, including negatives, use the approximate pattern.
		if (delta < TimeUnit.MINUTES.toSeconds()) {
			if (delta <= 5) {
				return NLS.bind(BIND_ABOUT, delta);
			}
			return NLS.bind(BIND, delta, TimeUnit.SECONDS.label());
			
		} else if (delta < TimeUnit.HOURS.toSeconds()) {
			// In this branch leftover holds the leftover seconds and whole the whole minutes.
			leftover = (short) ((delta % TimeUnit.MINUTES.toSeconds()));
			whole = (short) ((delta / TimeUnit.MINUTES.toSeconds()));
			if (leftover != 0) {
				return NLS.bind(BIND_MINUTES, whole, leftover);
			}
			return NLS.bind(BIND, whole, TimeUnit.MINUTES.label());
			
		} else if (delta < TimeUnit.DAYS.toSeconds()) {
			// Leftover is whole minutes past the hour: 3725 s gives whole 1 and leftover (3725 %
			// 3600) / 60 = 2, bound as 1 hour 2 minutes.
			leftover = (short) ((delta % TimeUnit.HOURS.toSeconds()) / TimeUnit.MINUTES.toSeconds());
			whole = (short) ((delta / TimeUnit.HOURS.toSeconds()));
			if (leftover != 0) {
				return NLS.bind(BIND_HOURS, whole, leftover);
			}
			return NLS.bind(BIND, whole, TimeUnit.HOURS.label());
			
		} else if (delta < TimeUnit.MONTHS.toSeconds()) {	
			leftover = (short) ((delta % TimeUnit.DAYS.toSeconds()) / TimeUnit.HOURS.toSeconds());
			whole = (short) ((delta / TimeUnit.DAYS.toSeconds()));
			if (leftover != 0) {
				return NLS.bind(BIND_DAYS, whole, leftover);
			}
			return NLS.bind(BIND, whole, TimeUnit.DAYS.label());
			
		} else if (delta < TimeUnit.YEARS.toSeconds()) {
			// Only whole leftover units count, so a remainder shorter than one day gives leftover
			// 0 and the plain single-unit pattern.
			leftover = (short) ((delta % TimeUnit.MONTHS.toSeconds()) / TimeUnit.DAYS.toSeconds());
			whole = (short) ((delta / TimeUnit.MONTHS.toSeconds()));
			if (leftover != 0) {
				return NLS.bind(BIND_MONTHS, whole, leftover);
			}
			return NLS.bind(BIND, whole, TimeUnit.MONTHS.label());
			
		} else {
			leftover = (short) ((delta % TimeUnit.YEARS.toSeconds()) / TimeUnit.MONTHS.toSeconds());
			whole = (short) ((delta / TimeUnit.YEARS.toSeconds()));
			if (leftover != 0) {
				return NLS.bind(BIND_YEARS, whole, leftover);
			}
			return NLS.bind(BIND, whole, TimeUnit.YEARS.label());
			
		}
	}
	
	public synchronized static String formatLong(long time) {
		return longDate.format(time);
	}
	
	public synchronized static String formatMilliDelta(long delta) {
		if (delta < 0) {
			throw new IllegalArgumentException("delta"); //$NON-NLS-1$
		}
		
		// Under ten seconds the value keeps up to two decimals, e.g. 1234 ms becomes 1.23; from
		// ten seconds up the milliseconds are truncated by integer division before formatDelta.
		if (delta < 10000) {
			
			// Round to two digits:
			float roundedSeconds = (round(delta / 1000.0F, 2));

			return NLS.bind(BIND, roundedSeconds, TimeUnit.SECONDS.label()).toLowerCase();
			
		} else {
			return formatDelta(delta / 1000).toLowerCase();
		}
	}
	
	/**
	 * date goes to DateFormat.format(Object), which accepts a Date or a Number of epoch
	 * milliseconds; the time part is always 24-hour.
	 */
	public synchronized static String formatShort(Object date) {
		return NLS.bind(BIND_SHORT_DATE_TIME, shortDate.format(date), shortTime.format(date));
	}
	
	public synchronized static float round(float value, int places) {
		// Going through Float.toString rounds the float's shortest decimal form rather than its
		// exact binary value, so 2.345F rounds half-up to 2.35.
		BigDecimal bd = new BigDecimal(Float.toString(value));
		bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}
}
