package com.norvabex.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Date formats for logs and protocols.
 */
public final class DateFormatUtil {

	private static final DateTimeFormatter TECHNICAL = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	private DateFormatUtil() {
	}

	/** Local time to the millisecond, e.g. "2024-05-01 13:45:10.123". */
	public static String formatTechnical(long millis) {
		return TECHNICAL.format(Instant.ofEpochMilli(millis));
	}

	/** The HTTP date form, e.g. "Wed, 1 May 2024 11:45:10 GMT". */
	public static String formatRFC1123(Date date) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC));
	}
}
