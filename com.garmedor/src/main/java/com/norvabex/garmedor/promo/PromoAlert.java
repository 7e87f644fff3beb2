package com.norvabex.garmedor.promo;

import com.garmedor.ui.Alert;
import com.garmedor.ui.IAlertService;
import com.norvabex.StringUtil;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.program.Program;

/**
 * Shows the GarmeDor promo message as an alert in the alert ticker control.
 */
public final class PromoAlert extends Alert {

	/** Default alert key. */
	public static final String PROMO_ALERT_KEY = "promo.tfa.alert";

	/**
	 * Alert key scoped to the given {@link IAlertService}, so each service has one promo alert row.
	 */
	public static String scopedAlertKey(final IAlertService alertService) {
		if (alertService == null) {
			return PROMO_ALERT_KEY;
		}
		// The identity hash keeps keys apart between services, e.g. "promo.tfa.alert.1b6d3586"; it
		// is not stable between runs.
		return PROMO_ALERT_KEY + "." + Integer.toHexString(System.identityHashCode(alertService));
	}

	private final AtomicReference<PromoDefinition> activePromo;

	public PromoAlert(final String alertKey, final PromoDefinition promo) {
		// A null key falls back to the default key; promo is dereferenced here first, so a null
		// promo throws before requireNonNull runs.
		super(alertKey != null ? alertKey : PROMO_ALERT_KEY,
				StringUtil.makeSafe(promo.getTitle()),
				0,
				64);
		// Atomic holder so rotation can swap the promo while click and close handlers read it from
		// other threads.
		this.activePromo = new AtomicReference<>(Objects.requireNonNull(promo));
	}

	/**
	 * Applies the next feed-eligible promo to this alert in place.
	 */
	public void applyRotatedPromo(final PromoDefinition promo) {
		Objects.requireNonNull(promo);
		this.activePromo.set(promo);
		setText(StringUtil.makeSafe(promo.getTitle()));
	}

	public PromoDefinition getActivePromo() {
		return activePromo.get();
	}

	/**
	 * Identity of the active promo: its id and revision.
	 */
	public String getPromoSignature() {
		final PromoDefinition p = activePromo.get();
		// The NUL separator keeps id "a1"+rev "2" distinct from id "a"+rev "12".
		return p.getId() + '\0' + p.getRevision();
	}

	public String getCtaLabel() {
		return activePromo.get().getCtaLabel();
	}

	public String getTickerBody() {
		return activePromo.get().getBodyForTicker();
	}

	/**
	 * The handler reads the promo at click time, so it follows rotation and never keeps the promo
	 * from creation.
	 */
	public Runnable getOnMessageClick() {
		return () -> {
			final PromoDefinition p = activePromo.get();
			if (p == null) {
				return;
			}
			final String url = p.getCtaUrl();
			final String ul = url.toLowerCase(Locale.ROOT);
			// Only http and https are launched; the check is case-insensitive, and other schemes
			// are ignored without a click being recorded.
			if (!ul.startsWith("https://") && !ul.startsWith("http://")) {
				return;
			}
			PromoServices.get().recordPromoClicked(p);
			Program.launch(url);
		};
	}

	@Override
	public void onClose() {
		// Dismisses the promo showing at close time, which may be a rotated one.
		PromoServices.get().markDismissed(activePromo.get());
	}
}
