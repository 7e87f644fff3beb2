package com.norvabex.garmedor.promo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of one promo feed response.
 */
public final class PromoFetchResult {

	/**
	 * Ordered promos from server feed. May be empty.
	 */
	private final List<PromoDefinition> promos;
	/** Wall time when the response was received. */
	private final long fetchedAtMillis;
	/**
	 * Cache lifetime of the response in seconds.
	 */
	private final long cacheTtlSeconds;

	public PromoFetchResult(
			final List<PromoDefinition> promos,
			final long fetchedAtMillis,
			final long cacheTtlSeconds
	) {
		// Null and empty both become an immutable empty list, so getPromos never returns null.
		if (promos == null || promos.isEmpty()) {
			this.promos = Collections.emptyList();
		} else {
			// Defensive copy: the list order is fixed at construction.
			this.promos = Collections.unmodifiableList(new ArrayList<>(promos));
		}
		this.fetchedAtMillis = fetchedAtMillis;
		this.cacheTtlSeconds = cacheTtlSeconds;
	}

	public PromoDefinition getPromo() {
		// The first entry in feed order, or null when the feed is empty.
		return promos.isEmpty() ? null : promos.get(0);
	}

	public List<PromoDefinition> getPromos() {
		return promos;
	}

	public long getFetchedAtMillis() {
		return fetchedAtMillis;
	}

	public long getCacheTtlSeconds() {
		return cacheTtlSeconds;
	}
}
