package com.norvabex.garmedor.promo;

/** The surfaces on which a promo can be shown. */
public enum PromoSurface {
    /**
     * Order of constants defines ordinal values.
     */
    ALERT,
    WELCOME
}
