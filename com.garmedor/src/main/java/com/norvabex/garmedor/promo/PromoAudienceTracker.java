/*
 * Keeps three coarse counters in the plugin's instance preferences: first-seen time, session count
 * and comparison count. recordSessionLaunch and recordComparisonCompleted increment and flush them
 * right away, and currentAudienceHint reads them to label the install "new", "existing" or
 * "power-user". Flush failures are logged at debug level and otherwise ignored.
 */
package com.norvabex.garmedor.promo;

import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Local audience memory for promo eligibility.
 * Persists coarse counters in the plugin's instance preferences (no account identity required).
 */
public final class PromoAudienceTracker {
	private static final Logger LOG = LoggerFactory.getLogger(PromoAudienceTracker.class);

	private static final String PREF_FIRST_SEEN_MS = "promo.v2.audience.firstSeenMs";
	private static final String PREF_SESSION_COUNT = "promo.v2.audience.sessionCount";
	private static final String PREF_COMPARISON_COUNT = "promo.v2.audience.comparisonCount";

	/**
	 * 2 days = 172,800,000 ms, the minimum age since first-seen before an install counts as
	 * established.
	 */
	private static final long TWO_DAYS_MS = 2L * 24L * 60L * 60L * 1000L;

	private PromoAudienceTracker() {
	}

	public static void recordSessionLaunch() {
		final IEclipsePreferences node = InstanceScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());
		final long now = System.currentTimeMillis();
		long firstSeen = node.getLong(PREF_FIRST_SEEN_MS, 0L);
		// Zero or negative means never recorded, so the first launch stamps the current time and
		// later launches keep it.
		if (firstSeen <= 0L) {
			firstSeen = now;
			node.putLong(PREF_FIRST_SEEN_MS, firstSeen);
		}
		// The counter is absent at first, so it reads 0 and the first launch stores 1.
		final int sessions = node.getInt(PREF_SESSION_COUNT, 0) + 1;
		node.putInt(PREF_SESSION_COUNT, sessions);
		flush(node);
		if (LOG.isDebugEnabled()) {
			LOG.debug("promo audience: sessionCount=" + sessions + " firstSeenMs=" + firstSeen);
		}
	}

	public static void recordComparisonCompleted() {
		final IEclipsePreferences node = InstanceScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());
		final int c = node.getInt(PREF_COMPARISON_COUNT, 0) + 1;
		node.putInt(PREF_COMPARISON_COUNT, c);
		flush(node);
		if (LOG.isDebugEnabled()) {
			LOG.debug("promo audience: comparisonCount=" + c);
		}
	}

	public static String currentAudienceHint() {
		final IEclipsePreferences node = InstanceScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());
		final long now = System.currentTimeMillis();
		// Uses the same first-seen stamping as recordSessionLaunch, so requesting a hint on its
		// own also starts the age clock.
		long firstSeen = node.getLong(PREF_FIRST_SEEN_MS, 0L);
		if (firstSeen <= 0L) {
			firstSeen = now;
			node.putLong(PREF_FIRST_SEEN_MS, firstSeen);
			flush(node);
		}
		// Defaults to 1 here but to 0 in recordSessionLaunch, so an install with no recorded
		// launch counts as one session.
		final int sessions = node.getInt(PREF_SESSION_COUNT, 1);
		final int comparisons = node.getInt(PREF_COMPARISON_COUNT, 0);
		// Example: 3 sessions with first-seen 50 hours ago is established (50 h >= 48 h); with 5
		// sessions and 3 comparisons it becomes power-user, and with 4 sessions it stays existing.
		final boolean established = sessions >= 3 && (now - firstSeen) >= TWO_DAYS_MS;
		if (!established) {
			return "new";
		}
		if (sessions >= 5 && comparisons >= 3) {
			return "power-user";
		}
		return "existing";
	}

	/**
	 * Swallows BackingStoreException: the values remain in the in-memory node, and only
	 * persistence for this write is lost.
	 */
	private static void flush(final IEclipsePreferences node) {
		try {
			node.flush();
		} catch (final BackingStoreException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("promo audience prefs flush failed: " + e.getMessage());
			}
		}
	}
}
