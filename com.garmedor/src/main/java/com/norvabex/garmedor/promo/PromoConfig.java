package com.norvabex.garmedor.promo;

import org.eclipse.swt.graphics.RGB;

/**
 * Feature gate and build-time constants for GarmeDor promos.
 * <p>
 * <ul>
 *   <li>{@link #isPromoFeatureEnabled()} — compile-time kill switch ({@code false} = no fetch, no UI)</li>
 * </ul>
 */
public final class PromoConfig {

	/** Branded accent blue for highlighted text. */
	public static final org.eclipse.swt.graphics.RGB BRAND_LINK_RGB =
			new org.eclipse.swt.graphics.RGB(21, 125, 251);

	// Master switch for the promo feature.
	private static final boolean PROMO_FEATURE_ENABLED = true;
	// Promo lifecycle traces, enabled by the system property below.
	private static final boolean PROMO_DEBUG_LOGGING = Boolean.getBoolean("com.garmedor.promo.debug");

	/** Fixed ticker viewport width in pixels (regardless of message length). */
	public static final int TICKER_VIEWPORT_WIDTH = 420;

	private PromoConfig() {
	}

	/** Build-time kill switch; {@code true} means promos are enabled. */
	public static boolean isPromoFeatureEnabled() {
		// A constant false would turn off fetching and all promo UI.
		return PROMO_FEATURE_ENABLED;
	}

	/**
	 * Diagnostics switch for promo lifecycle (receive/display/dismiss/click).
	 * Off unless the debug system property is set.
	 */
	public static boolean isPromoLoggingEnabled() {
		// Read once at class load, so setting the property later has no effect.
		return PROMO_DEBUG_LOGGING;
	}

	/**
	 * Emit key promo lifecycle traces.
	 * Tied to the same debug toggle as promo diagnostics.
	 */
	public static boolean isPromoDevLoggingEnabled() {
		// Same flag as isPromoLoggingEnabled; the two cannot be set apart.
		return PROMO_DEBUG_LOGGING;
	}

	/**
	 * POST endpoint of the active promo feed; the system property {@code garmedor.promo.url} overrides its base.
	 */
	public static String getActivePromoPostUrl() {
		return System.getProperty("garmedor.promo.url", "https://vendor.example") + "/api/promos/active";
	}
}
