package com.norvabex.garmedor.promo;

/**
 * Receives promotional updates.
 */
public interface PromoListener {

    /**
     * Called with one promo at a time.
     */
    void onPromoUpdated(PromoDefinition promo);
}
