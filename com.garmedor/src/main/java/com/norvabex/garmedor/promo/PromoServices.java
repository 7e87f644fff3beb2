/*
 * Holds the process-wide promo service. It falls back to the no-op service when none is given or
 * the distribution may not refer to paid editions. A real service re-arms the deferred alert
 * listener and, for PromoService, fires the cold-start notification.
 */
package com.norvabex.garmedor.promo;

import com.norvabex.Distribution;

public final class PromoServices {

	private static volatile IPromoService instance = NoopPromoService.INSTANCE;

	private PromoServices() {
	}

	public static IPromoService get() {
		return instance;
	}

	public static void set(IPromoService service) {
		if (!Distribution.mayReferToPaidEditions()) {
			service = null;
		}
		instance = service != null ? service : NoopPromoService.INSTANCE;
		PromoAlertCoordinator.resetDeferredPromoListenerAttachState();
		if (instance != NoopPromoService.INSTANCE) {
			PromoAlertCoordinator.ensureDeferredPromoListenerRegistered();
			if (instance instanceof PromoService) {
				((PromoService) instance).fireColdStartPromoNotificationIfEligible();
			}
		}
	}
}
