/*
 * Enumerates time units from milliseconds to years, each with a localized label, its length in
 * milliseconds and a stable int code. fromInt resolves a code through a map filled in the static
 * initializer, and ASCENDING exposes the units in size order as a read-only set.
 */
package com.norvabex.util;

import com.garmedor.Msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a time unit. 
 * 
 * 
 */
public enum TimeUnit {
	MILLIS(Msg.TimeFormatter_millis, 1, 0),
	SECONDS(Msg.TimeFormatter_seconds, 1000, 1),
	MINUTES(Msg.TimeFormatter_minutes, 60 * 1000, 2),
	HOURS(Msg.TimeFormatter_hours, 60 * 60 * 1000, 3),
	DAYS(Msg.TimeFormatter_days, 24 * 60 * 60 * 1000, 4),
	WEEKS(Msg.TimeFormatter_weeks, 7 * 24 * 60 * 60 * 1000, 5),
	/**
	 * The long suffix is needed here: 30 days in milliseconds is 2,592,000,000, above the int
	 * maximum of 2,147,483,647.
	 */
	MONTHS(Msg.TimeFormatter_months, 30 * 24 * 60 * 60 * 1000L, 6),
	YEARS(Msg.TimeFormatter_years, 365 * 24 * 60 * 60 * 1000L, 7);
	
	/** Units in ascending order. */
	public final static Set<TimeUnit> ASCENDING;
	
	private final String text;	
	private final long millis;
	private final int intVal;
	
	/**
	 * Must stay declared before the static block, whose loop fills it; field initializers and
	 * static blocks run in textual order.
	 */
	private final static Map<Integer, TimeUnit> int2enum = 
			new HashMap<>(TimeUnit.values().length);
	
	static {
		for (TimeUnit unit : TimeUnit.values()) {
			int2enum.put(unit.intVal, unit);
		}
		
		Set<TimeUnit> set = new LinkedHashSet<>();
		set.add(MILLIS);
		set.add(SECONDS);
		set.add(MINUTES);
		set.add(HOURS);
		set.add(DAYS);
		set.add(WEEKS);
		set.add(MONTHS);
		set.add(YEARS);
		
		ASCENDING = Collections.unmodifiableSet(set);
	}
	
	private TimeUnit(String unitText, long millis, int intVal) {
		this.text = unitText;
		this.millis = millis;
		this.intVal = intVal;
	}
	
	public String label() {
		return text;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	public int toInt() {
		return intVal;
	}
	
	public static TimeUnit fromInt(int intVal) {
		if (!int2enum.containsKey(intVal)) {
			throw new IllegalArgumentException("intVal"); //$NON-NLS-1$
		}
		
		return int2enum.get(intVal);
	}
	
	public long toMillis() {
		return millis;
	}
	
	/**
	 * Integer division, so MILLIS returns 0.
	 */
	public long toSeconds() {
		return millis / 1000;
	}
}
