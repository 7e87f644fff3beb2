/*
 * Writes one info-level line per promo lifecycle event (received, displayed, dismissed, clicked).
 * All four entry points funnel through line, which checks the dev-logging switch on every call, so
 * switching logging on or off needs no change to callers.
 */
package com.norvabex.garmedor.promo;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/**
 * Promo lifecycle log lines, keyed by {@code promoId} and {@code requestId}.
 * <p>
 * Emitted only when {@link PromoConfig#isPromoDevLoggingEnabled()} is on.
 */
final class PromoDevLog {

	private static final Logger LOG = LoggerFactory.getLogger(PromoDevLog.class);

	private PromoDevLog() {
	}

	static void received(final String promoId, final String requestId) {
		line("promo_received", promoId, requestId);
	}

	static void displayed(final String promoId, final String requestId) {
		line("promo_displayed", promoId, requestId);
	}

	static void dismissed(final String promoId, final String requestId) {
		line("promo_dismissed", promoId, requestId);
	}

	static void clicked(final String promoId, final String requestId) {
		line("promo_clicked", promoId, requestId);
	}

	private static void line(final String event, final String promoId, final String requestId) {
		if (!PromoConfig.isPromoDevLoggingEnabled()) {
			return;
		}
		// A null id prints as empty text; for example, clicked("p1", null) logs "[promo_clicked]
		// promoId=p1 requestId=".
		final String pid = promoId != null ? promoId : "";
		final String rid = requestId != null ? requestId : "";
		LOG.info("[" + event + "] promoId=" + pid + " requestId=" + rid);
	}
}
