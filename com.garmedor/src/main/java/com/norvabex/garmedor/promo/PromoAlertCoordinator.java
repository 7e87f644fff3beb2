package com.norvabex.garmedor.promo;

import com.garmedor.ui.Alerts;
import com.norvabex.ui.concurrency.UiExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Forwards promos fetched by the promo service to registered {@link com.garmedor.ui.Alerts}
 * instances; all UI mutation is delegated to {@link Alerts#onPromoUpdated(PromoDefinition)}.
 * <p>
 * The service listener is attached once on first use. Call {@link #resetDeferredPromoListenerAttachState()}
 * when the shared promo service is replaced.
 */
public final class PromoAlertCoordinator {

	/**
	 * Weak references so a registered Alerts can be garbage collected without being unregistered.
	 */
	private static final CopyOnWriteArrayList<WeakReference<Alerts>> DEFERRED_PROMO_ALERTS = new CopyOnWriteArrayList<>();

	/**
	 * One listener instance, so adding and removing it refers to the same object.
	 */
	private static final PromoListener DEFERRED_PROMO_LISTENER = PromoAlertCoordinator::onPromoFetchedFromService;

	private static final AtomicBoolean DEFERRED_LISTENER_ATTACHED = new AtomicBoolean();

	private PromoAlertCoordinator() {
	}

	/**
	 * Without this, a new service would never get the listener, because the flag stays set.
	 */
	public static void resetDeferredPromoListenerAttachState() {
		DEFERRED_LISTENER_ATTACHED.set(false);
	}

	public static void ensureDeferredPromoListenerRegistered() {
		// compareAndSet makes sure concurrent first callers attach the listener exactly once.
		if (!DEFERRED_LISTENER_ATTACHED.compareAndSet(false, true)) {
			return;
		}
		PromoServices.get().addListener(DEFERRED_PROMO_LISTENER);
	}

	/**
	 * Registers an {@link Alerts} instance to receive deferred promo injections. Holds only a weak reference.
	 */
	public static void registerAlertsForDeferredPromo(final Alerts alerts) {
		if (alerts == null) {
			return;
		}
		ensureDeferredPromoListenerRegistered();
		// Duplicates are not checked; registering the same Alerts twice delivers each promo to it
		// twice.
		DEFERRED_PROMO_ALERTS.add(new WeakReference<>(alerts));
		pruneDeadAlertRefs();
	}

	private static void onPromoFetchedFromService(final PromoDefinition promo) {
		// Fetches can finish after shutdown; with no workbench or display there is no UI to
		// update.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final Display display = Display.getDefault();
		if (display == null || display.isDisposed()) {
			return;
		}
		// Listener calls may come from fetch threads; Alerts is only changed on the UI thread.
		UiExecutor.instance().asyncExec(display, () -> injectPromoOnUiThread(promo));
	}

	private static void injectPromoOnUiThread(final PromoDefinition promo) {
		pruneDeadAlertRefs();
		for (final java.lang.ref.WeakReference<Alerts> ref : DEFERRED_PROMO_ALERTS) {
			final Alerts alerts = ref.get();
			if (alerts != null) {
				alerts.onPromoUpdated(promo);
			}
		}
	}

	private static void pruneDeadAlertRefs() {
		// Cleared references are removed so the list does not grow as Alerts instances die.
		DEFERRED_PROMO_ALERTS.removeIf(r -> r.get() == null);
	}

	public static PromoAlert createPromoAlert(final PromoDefinition promo, final String alertKey) {
		return new PromoAlert(alertKey, promo);
	}
}
