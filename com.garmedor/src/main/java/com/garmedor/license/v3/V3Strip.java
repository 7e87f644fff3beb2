package com.garmedor.license.v3;

import com.garmedor.Addon;
import com.garmedor.ui.UIMsg;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.osgi.util.NLS;

/**
 * Pure text assembly for the persistent v3 status-strip variants. No SWT here — this composes
 * {@code UIMsg} keys and plain numbers only, keeping the decisions unit-testable.
 */
public final class V3Strip {

	public enum Kind {
		/** v2 KEY, pre-migration: the upgrade offer from the stored notice. */
		BRIDGE_NOTICE,
		/** v3 grace: ends-date plus the notice or price line. */
		GRACE,
		/** v3 grace with owed invoices — the billing message only. */
		GRACE_OWED
	}

	public final Kind kind;
	public final String message;

	private V3Strip(Kind kind, String message) {
		this.kind = kind;
		this.message = message;
	}

	/** Bridge variant: edition line + notice clause, or price line; null without a notice. */
	public static V3Strip bridge(Addon.Edition keyEdition, V3Notice notice, long now, Locale locale) {
		// A bridge strip without a stored notice has nothing to offer, so callers get null and
		// show no strip.
		if (!notice.present()) return null;
		StringBuilder text = new StringBuilder(NLS.bind(UIMsg.V3Gate_noticeIntro, keyEdition.displayName()));
		if (notice.openAt(now)) {
			text.append(' ');
			String date = date(notice.untilMs, locale);
			// An open notice without a price falls back to the percent wording; both forms name
			// the date the offer holds until.
			text.append(notice.price.isEmpty()
					? NLS.bind(UIMsg.V3Gate_noticePercentHeld, Integer.toString(notice.percent), date)
					: NLS.bind(UIMsg.V3Gate_noticePriceHeld,
							new String[] { notice.price, Integer.toString(notice.percent), date }));
		} else if (!notice.currentPrice.isEmpty()) {
			text.append(' ').append(NLS.bind(UIMsg.V3Gate_priceNow, notice.currentPrice));
		}
		return new V3Strip(Kind.BRIDGE_NOTICE, text.toString());
	}

	/** Grace variant; {@code grace} from {@link V3Grace#status()}. */
	public static V3Strip grace(Addon.Edition keyEdition, V3Grace.Status grace, V3Notice notice, long now,
			Locale locale) {
		// Owed invoices override everything else: the strip carries only the fixed billing
		// message, with no dates or offer.
		if (grace.owed) {
			return new V3Strip(Kind.GRACE_OWED, UIMsg.V3Gate_graceOwed);
		}
		StringBuilder text = new StringBuilder(
				NLS.bind(UIMsg.V3Gate_graceIntro, keyEdition.displayName(), date(grace.endsAt, locale)));
		text.append(' ');
		if (notice.openAt(now)) {
			String date = date(notice.untilMs, locale);
			text.append(notice.price.isEmpty()
					? NLS.bind(UIMsg.V3Gate_gracePercentHeld, Integer.toString(notice.percent), date)
					: NLS.bind(UIMsg.V3Gate_gracePriceHeld, notice.price, date));
		} else if (!notice.currentPrice.isEmpty()) {
			text.append(NLS.bind(UIMsg.V3Gate_priceNow, notice.currentPrice));
		} else {
			text.append(UIMsg.V3Gate_graceSeeOffer);
		}
		return new V3Strip(Kind.GRACE, text.toString());
	}

	/**
	 * Long-date format of an epoch-millis instant for the given locale — {@link #date} made
	 * public so other callers show dates exactly as the strip does.
	 */
	public static String dateOf(long epochMillis, Locale locale) {
		return date(epochMillis, locale);
	}

	static String date(long epochMillis, Locale locale) {
		// The format is built per call from the locale, so the same instant renders differently
		// across locales.
		return DateFormat.getDateInstance(DateFormat.LONG, locale).format(new Date(epochMillis));
	}
}
