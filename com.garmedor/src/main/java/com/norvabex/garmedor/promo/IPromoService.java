package com.norvabex.garmedor.promo;

/**
 * First-party promo announcements for the GarmeDor UI surfaces.
 */
public interface IPromoService {

	/**
	 * Promo for the alert/ticker surface, or {@code null} if none.
	 */
	PromoDefinition getCurrentPromo();

	/**
	 * Promo for the welcome composite, or {@code null}.
	 */
	PromoDefinition getCurrentPromoForWelcome();

	/**
	 * Requests a feed fetch without waiting for it; callers get results through listeners.
	 */
	void refreshAsync();

	/**
	 * Schedules a fetch only when the cached feed is considered stale.
	 */
	void refreshIfStaleAsync();

	/**
	 * True once markDismissed has recorded this promo; surfaces use it to skip promos the user
	 * closed.
	 */
	boolean isDismissed(PromoDefinition promo);

	void markDismissed(PromoDefinition promo);

	/**
	 * Listeners are told when the current promo changes; a null argument means no promo remains.
	 */
	void addListener(PromoListener listener);

	void removeListener(PromoListener listener);

	/**
	 * Advances to the next eligible promo in the feed for the given surface.
	 */
	void advancePromoRotation(PromoSurface surface);

	/** Records that this promo was shown on a surface. */
	void recordPromoDisplayed(PromoDefinition promo);

	/** Records that the user activated the promo CTA. */
	void recordPromoClicked(PromoDefinition promo);
}
