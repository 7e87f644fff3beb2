/*
 * Builds the welcome-page promo card. addIfApplicable asks the promo service for the welcome promo
 * and, only when one exists, creates a wrapper composite with the card inside. The card places a
 * TickerControl between two grow spacers and wires the ticker's click, close and rotate callbacks
 * back to the service. It subscribes to service updates and unsubscribes on dispose. The callbacks
 * re-read the current welcome promo rather than the one passed in, and closing or losing the promo
 * disposes the wrapper, which removes the card with it.
 */
package com.norvabex.garmedor.promo;

import com.garmedor.ui.TickerControl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Welcome screen promo card: shows the current welcome promo in a ticker with rotation.
 *
 * @see PromoAlert
 */
public final class PromoCardComposite extends Composite {

	private static final int WIDTH_HINT = 460;

	private final TickerControl ticker;
	private final PromoListener promoListener;

	/**
	 * Adds a promo card to {@code parent} when a promo is available for
	 * {@link PromoSurface#WELCOME}.
	 */
	public static void addIfApplicable(final Composite parent) {
		final PromoDefinition promo = PromoServices.get().getCurrentPromoForWelcome();
		if (promo == null) {
			return;
		}

		// The wrapper centers the fixed-width card and is the widget disposed on close or on promo
		// loss, so the whole card area goes away.
		final Composite wrap = new Composite(parent, SWT.NONE);
		/* Inherit the parent's background so the card blends with the welcome page. */
		wrap.setBackgroundMode(SWT.INHERIT_DEFAULT);
		wrap.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		final GridLayout wLayout = new GridLayout(1, false);
		wLayout.marginWidth = 0;
		wLayout.marginHeight = 0;
		wrap.setLayout(wLayout);

		new PromoCardComposite(wrap, SWT.NONE, promo);
	}

	private PromoCardComposite(final Composite parent, final int style, final PromoDefinition promo) {
		super(parent, style);
		final GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd.widthHint = WIDTH_HINT;
		setLayoutData(gd);
		// The three columns fill in creation order: left spacer, ticker, right spacer; the right
		// spacer is created after the listener but still lands in column three.
		final GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 12;
		layout.marginHeight = 2;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);

		setBackgroundMode(SWT.INHERIT_DEFAULT);

		/* Ticker centered between grow spacers. */
		final Label cardSpacerLeft = new Label(this, SWT.NONE);
		cardSpacerLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.ticker = new TickerControl(
				this,
				promo.getBodyForTicker(),
				promo.getCtaLabel(),
				() -> {
					final PromoDefinition c = PromoServices.get().getCurrentPromoForWelcome();
					if (c != null) {
						final String u = c.getCtaUrl();
						final String ul = u.toLowerCase(java.util.Locale.ROOT);
						if (ul.startsWith("https://") || ul.startsWith("http://")) {
							PromoServices.get().recordPromoClicked(c);
							Program.launch(u);
						}
					}
				},
				() -> {
					// Marks the current welcome promo dismissed, then disposes the wrapper, which
					// also disposes this card and fires its Dispose listener.
					final PromoDefinition c = PromoServices.get().getCurrentPromoForWelcome();
					if (c != null) {
						PromoServices.get().markDismissed(c);
					}
					getParent().dispose();
				},
				() -> PromoServices.get().advancePromoRotation(PromoSurface.WELCOME),
				promo.getId(),
				promo.getRevision());
		ticker.getControl().setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		// Updates can arrive after disposal, hence the guard. A null promo, or no welcome promo
		// left, removes the card; otherwise the ticker text is swapped in place.
		this.promoListener = p -> {
			if (isDisposed()) {
				return;
			}
			if (p == null) {
				getParent().dispose();
				return;
			}
			final PromoDefinition w = PromoServices.get().getCurrentPromoForWelcome();
			if (w == null) {
				getParent().dispose();
			} else {
				ticker.updateMessage(w.getBodyForTicker(), w.getCtaLabel(), w.getId(), w.getRevision());
			}
		};
		final Label cardSpacerRight = new Label(this, SWT.NONE);
		cardSpacerRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		PromoServices.get().addListener(promoListener);
		// Unsubscribing on dispose stops the service from calling a listener bound to a destroyed
		// widget.
		addListener(SWT.Dispose, e -> PromoServices.get().removeListener(promoListener));
		// Records one display per card construction, for the promo passed in rather than any later
		// rotation.
		PromoServices.get().recordPromoDisplayed(promo);
	}
}
