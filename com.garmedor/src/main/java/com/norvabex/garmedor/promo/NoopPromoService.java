/*
 * Null-object implementation of IPromoService: both promo getters return null, isDismissed returns
 * false, and every other method does nothing, so callers see the same behaviour as when no promo
 * is available.
 */
package com.norvabex.garmedor.promo;

/** No-op {@link IPromoService}: never has a promo and ignores all calls. */
final class NoopPromoService implements IPromoService {

	/**
	 * Shared single instance that the private constructor keeps unique; it holds no state, so
	 * callers on any thread can use it without locking.
	 */
	static final NoopPromoService INSTANCE = new NoopPromoService();

	private NoopPromoService() {
	}

	@Override
	public PromoDefinition getCurrentPromo() {
		return null;
	}

	@Override
	public PromoDefinition getCurrentPromoForWelcome() {
		return null;
	}

	@Override
	public void refreshAsync() {
	}

	@Override
	public void refreshIfStaleAsync() {
	}

	/**
	 * Returning false means any caller checking dismissal treats every promo as not dismissed.
	 */
	@Override
	public boolean isDismissed(final PromoDefinition promo) {
		return false;
	}

	@Override
	public void markDismissed(final PromoDefinition promo) {
	}

	@Override
	public void addListener(final PromoListener listener) {
	}

	@Override
	public void removeListener(final PromoListener listener) {
	}

	@Override
	public void advancePromoRotation(final PromoSurface surface) {
	}

	@Override
	public void recordPromoDisplayed(final PromoDefinition promo) {
	}

	@Override
	public void recordPromoClicked(final PromoDefinition promo) {
	}
}
