/*
 * Builds the SWT control shown for an alert, taking one of three paths by alert type: a centred
 * promo ticker row, an update-available panel with inline link-style YES/NO actions, or a general
 * tinted panel with pill buttons. Each path creates its widgets, paints a rounded border, and
 * registers an alert change listener that re-posts updates through UiExecutor. It also removes
 * that listener when a control in the tree is disposed. Theme colours come from the app colour
 * provider and are not disposed here, while the general path allocates two panel colours of its
 * own. Whether an action closes the panel is decided by shouldClosePresenterAfterAction, which
 * reads the live UpdateService state.
 */
package com.garmedor.internal.ui;

import com.garmedor.App;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.ui.AlertAccent;
import com.garmedor.ui.AlertAction;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertChangeListener;
import com.garmedor.ui.IAlertPresenter;
import com.garmedor.ui.IAlertService;
import com.garmedor.ui.TickerControl;
import com.garmedor.ui.UIMsg;
import com.garmedor.update.UpdateAvailableAlert;
import com.garmedor.update.UpdateService;
import com.garmedor.update.UpdateState;
import com.norvabex.StringUtil;
import com.norvabex.garmedor.promo.PromoAlert;
import com.norvabex.garmedor.promo.PromoServices;
import com.norvabex.garmedor.promo.PromoSurface;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.CloseButton;
import com.norvabex.ui.swt.ImageCanvas;
import com.norvabex.util.Const;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class AlertPresenter implements IAlertPresenter {
	/**
	 * Data key that excludeFromTheme sets to TRUE on a control and every descendant; the general
	 * path marks the new pill buttons and then the whole panel with it.
	 */
	private static final String CSS_DISABLED_KEY = "org.eclipse.e4.ui.css.disabled";

	@Override
	public boolean canPresent(final IAlert alert) {
		// Accepts every alert, so present must cope with any IAlert; anything that is neither a
		// promo nor an update alert falls through to the general panel.
		return true;
	}

	/**
	 * The alert's own return-code string wins when non-empty; otherwise the label comes from
	 * AlertActions.labelOf with the key index (0 for YES, 1 for NO here) and the constructed-key
	 * bundle, and either result goes through plainLabel.
	 */
	private String resolveUpdateLinkText(final IAlert alert, final int returnCode, final int returnCodeStringKeyIndex) {
		final String label = alert.getReturnCodeString(returnCode);
		if (!StringUtil.isEmpty(label)) {
			return AlertAction.plainLabel(label);
		}
		return AlertAction.plainLabel(
				AlertActions.labelOf(alert, returnCode, returnCodeStringKeyIndex, UIMsg.constructedKeyBundle()));
	}

	private Control presentUpdateAvailable(final UpdateAvailableAlert alert, final IAlertService service,
			final Composite parent) {
		// The alert's own style bits (icon, YES/NO) are merged into the composite style along with
		// transparency and double buffering, and getImage later reads the same icon bits.
		final int style = alert.getStyle() | SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED | SWT.NO_REDRAW_RESIZE;
		final Color clrFg = getFgColor(parent.getDisplay());
		final Color clrBg = getBgColor(style, parent.getDisplay());

		final Composite cmp = new Composite(parent, style);
		cmp.setBackground(clrBg);

		cmp.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				// SWT throws when a GC is given a disposed colour, so painting is skipped rather
				// than failing once either theme colour is gone.
				if (clrFg.isDisposed() || clrBg.isDisposed()) {
					return;
				}

				final GC gc = e.gc;
				gc.setBackground(clrBg);
				gc.fillRectangle(gc.getClipping());

				final Rectangle rcClient = cmp.getClientArea();
				gc.setForeground(cmp.getDisplay().getSystemColor(SWT.COLOR_GRAY));
				// Width and height are reduced by one so the right and bottom edges land inside
				// the client area, e.g. a 200x40 area draws from (0,0) to (199,39).
				gc.drawRoundRectangle(rcClient.x, rcClient.y, rcClient.width - 1, rcClient.height - 1, Const.ARC_M.x,
						Const.ARC_M.y);
			}
		});

		final GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 3;
		cmp.setLayout(mainLayout);
		cmp.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Image image = getImage(alert.getStyle());
		final ImageCanvas styleIcon = new ImageCanvas(cmp, SWT.NONE);
		styleIcon.setImage(image);
		styleIcon.setBackground(clrBg);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		// Excluding the icon when getImage found no icon lets GridLayout skip its cell instead of
		// reserving empty space.
		gridData.exclude = (image == null);
		styleIcon.setLayoutData(gridData);

		// Links appear only when both YES and NO bits are set and the alert was not built while
		// downloading; e.g. YES|NO built in IDLE shows links, YES alone or any style built during
		// DOWNLOADING shows plain text.
		final boolean showActions = (alert.getStateWhenBuilt() != UpdateState.DOWNLOADING)
				&& (alert.getStyle() & (SWT.YES | SWT.NO)) == (SWT.YES | SWT.NO);

		final Composite inline = new Composite(cmp, SWT.NONE);
		inline.setBackground(clrBg);
		// Two columns put the message and the link strip side by side; the one-column case holds
		// only the message.
		if (showActions) {
			final GridLayout actionsLayout = new GridLayout(2, false);
			actionsLayout.marginWidth = 0;
			actionsLayout.marginHeight = 0;
			actionsLayout.horizontalSpacing = 8;
			inline.setLayout(actionsLayout);
		} else {
			final GridLayout textLayout = new GridLayout(1, false);
			textLayout.marginWidth = 0;
			textLayout.marginHeight = 0;
			inline.setLayout(textLayout);
		}
		inline.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Label messageLabel = new Label(inline, SWT.NONE);
		messageLabel.setBackground(clrBg);
		messageLabel.setForeground(clrFg);
		messageLabel.setText(StringUtil.makeSafe(alert.getText()));
		if (showActions) {
			messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		} else {
			messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		}

		if (showActions) {
			final String left = resolveUpdateLinkText(alert, SWT.YES, 0);
			final String right = resolveUpdateLinkText(alert, SWT.NO, 1);
			final int lenLeft = left.length();
			// Both actions share one StyledText, so clicks are told apart by character offset:
			// with left "Update" (6) and this 7-character separator, secondStart is 13 and the
			// right label begins at offset 13.
			final String sep = "   |   ";
			final int lenSep = sep.length();
			final int secondStart = lenLeft + lenSep;
			final String all = left + sep + right;

			final Color actionFg = actionLinkColor(inline);
			final Color bg = clrBg;
			final org.eclipse.swt.custom.StyledText actions = new org.eclipse.swt.custom.StyledText(inline,
					SWT.READ_ONLY | SWT.SINGLE | SWT.NO_FOCUS);
			actions.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			actions.setText(all);
			actions.setDoubleClickEnabled(false);
			actions.setEditable(false);

			// Making the selection background equal to the panel background keeps a drag-selection
			// from showing a highlight over the links.
			if (bg != null && !bg.isDisposed()) {
				actions.setBackground(bg);
				actions.setSelectionBackground(bg);
				actions.setBackgroundMode(SWT.INHERIT_DEFAULT);
			}
			if (actionFg != null && !actionFg.isDisposed()) {
				actions.setSelectionForeground(actionFg);
			}

			// With both colours usable each label gets its own underlined link range and the
			// separator keeps the normal foreground; with only a link colour the whole string is
			// one underlined range.
			if (bg != null && !bg.isDisposed() && actionFg != null && !actionFg.isDisposed()) {
				final org.eclipse.swt.custom.StyleRange r1 = new org.eclipse.swt.custom.StyleRange();
				r1.start = 0;
				r1.length = lenLeft;
				r1.background = bg;
				r1.foreground = actionFg;
				r1.underline = true;
				r1.underlineStyle = SWT.UNDERLINE_LINK;

				final org.eclipse.swt.custom.StyleRange r2 = new org.eclipse.swt.custom.StyleRange();
				r2.start = lenLeft;
				r2.length = lenSep;
				r2.background = bg;
				r2.foreground = clrFg;

				final org.eclipse.swt.custom.StyleRange r3 = new org.eclipse.swt.custom.StyleRange();
				r3.start = secondStart;
				r3.length = right.length();
				r3.background = bg;
				r3.foreground = actionFg;
				r3.underline = true;
				r3.underlineStyle = SWT.UNDERLINE_LINK;

				actions.setStyleRanges(new org.eclipse.swt.custom.StyleRange[] { r1, r2, r3 });
			} else if (actionFg != null && !actionFg.isDisposed()) {
				final org.eclipse.swt.custom.StyleRange whole = new org.eclipse.swt.custom.StyleRange();
				whole.start = 0;
				whole.length = all.length();
				if (bg != null && !bg.isDisposed()) {
					whole.background = bg;
				}
				whole.foreground = actionFg;
				whole.underline = true;
				whole.underlineStyle = SWT.UNDERLINE_LINK;
				actions.setStyleRange(whole);
			}

			actions.setCursor(cmp.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			// Only the primary button counts, and getOffsetAtPoint returning a negative offset
			// means the point was not over text. Using the example offsets, 3 maps to YES, 8 falls
			// in the separator and is ignored, and 14 maps to NO.
			actions.addListener(SWT.MouseUp, e -> {
				if (e.button != 1) {
					return;
				}
				final int offset = actions.getOffsetAtPoint(new org.eclipse.swt.graphics.Point(e.x, e.y));
				if (offset < 0) {
					return;
				}
				final int ret;
				if (offset < lenLeft) {
					ret = SWT.YES;
				} else if (offset >= secondStart) {
					ret = SWT.NO;
				} else {
					return;
				}
				// The return code is stored before the close decision, and disposing cmp also
				// fires the dispose listener below that detaches onAlert.
				alert.setReturnCode(ret);
				if (shouldClosePresenterAfterAction(alert, ret)) {
					cmp.dispose();
				}
			});
		}

		// The bar area starts excluded and is only brought into the grid when createSystemBar
		// produced at least one button.
		final Composite barArea = new Composite(cmp, SWT.NONE);
		barArea.setForeground(clrFg);
		barArea.setBackground(clrBg);
		cmp.setBackground(clrBg);
		parent.setBackground(clrBg);
		GridLayout barAreaLayout = new GridLayout();
		barAreaLayout.marginHeight = 0;
		barAreaLayout.marginWidth = 0;
		barArea.setLayout(barAreaLayout);
		gridData = new GridData(SWT.END, SWT.FILL, false, true);
		gridData.exclude = true;
		barArea.setLayoutData(gridData);

		final Control systemBar = createSystemBar(barArea, alert, cmp);
		if ((systemBar != null) && !((GridData) systemBar.getLayoutData()).exclude) {
			gridData.exclude = false;
		}

		// Change callbacks post their work through UiExecutor and re-check disposal inside the
		// task, because the widget may be disposed between scheduling and running; this path
		// reacts only to style and text changes.
		final IAlertChangeListener onAlert = new IAlertChangeListener() {
			@Override
			public void styleChanged(final IAlert alert, final int oldValue, final int newValue) {
				if (!styleIcon.isDisposed()) {
					UiExecutor.instance().execute(() -> {
						if (!styleIcon.isDisposed()) {
							styleIcon.setImage(getImage(newValue));
						}
					});
				}
			}

			@Override
			public void textChanged(final IAlert alert, final String oldValue, final String newValue) {
				if (!messageLabel.isDisposed()) {
					UiExecutor.instance().execute(() -> {
						if (!messageLabel.isDisposed()) {
							messageLabel.setText(StringUtil.makeSafe(newValue));
						}
					});
				}
			}
		};
		// Detaching on dispose stops the alert from calling into widgets that no longer exist.
		cmp.addListener(SWT.Dispose, e -> alert.removeAlertChangeListener(onAlert));
		alert.addAlertChangeListener(onAlert);

		return cmp;
	}

	/**
	 * Prefers the theme's JavaDocLink colour; any RuntimeException from the theme lookup is
	 * swallowed and the system link colour is used instead, so null comes back only for a missing
	 * or disposed control.
	 */
	private static Color actionLinkColor(final Control c) {
		if (c == null || c.isDisposed()) {
			return null;
		}
		try {
			final Color themed = App.instance().themeBoss().getColorProvider(c.getDisplay())
					.getColor(IColorProvider.ColorId.JavaDocLink);
			if (themed != null && !themed.isDisposed()) {
				return themed;
			}
		} catch (final RuntimeException ignored) {
		}
		return c.getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND);
	}

	/**
	 * Non-update alerts always close. For update alerts the current UpdateService state decides,
	 * not the state at build time: in IDLE or READY_TO_INSTALL a NO keeps the panel open, e.g.
	 * READY_TO_INSTALL with YES closes but IDLE with NO stays; every other state closes.
	 */
	private static boolean shouldClosePresenterAfterAction(final IAlert alert, final int returnCode) {
		if (!(alert instanceof UpdateAvailableAlert)) {
			return true;
		}
		switch (UpdateService.get().getState()) {
		case IDLE:
			if (returnCode == SWT.NO) {
				return false;
			}
			return true;
		case DOWNLOADING:
			return true;
		case READY_TO_INSTALL:
			if (returnCode == SWT.NO) {
				return false;
			}
			return true;
		default:
			return true;
		}
	}

	/**
	 * A close button is added only when the decoration style carries SWT.CLOSE. The column count
	 * is raised so the button gets its own cell, and pressing it calls onClose before disposing
	 * the presenter control.
	 */
	private void createButtonsForSystemBar(final Composite systemBar, final IAlert alert,
			final Control ctlPresenter) {
		final int style = alert.getDecorationStyle();

		if ((style & SWT.CLOSE) != 0) {
			GridLayout layout = (GridLayout) systemBar.getLayout();
			layout.numColumns++;
			new CloseButton(systemBar, SWT.NONE) {
				@Override
				protected void handleSelection() {
					alert.onClose();
					ctlPresenter.dispose();
				}
			};
		}
	}

	/**
	 * The bar starts with zero columns, and createButtonsForSystemBar raises the count once per
	 * button it adds, so the exclude flag computed afterwards is true exactly when no button was
	 * added.
	 */
	private Control createSystemBar(final Composite barArea, final IAlert alert, final Composite ctlPresenter) {
		Composite systemBar = new Composite(barArea, SWT.NONE);
		systemBar.setForeground(barArea.getForeground());
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 0;
		systemBar.setLayout(layout);
		GridData gridData = new GridData(SWT.END, SWT.BEGINNING, false, false);
		systemBar.setLayoutData(gridData);
		createButtonsForSystemBar(systemBar, alert, ctlPresenter);
		gridData.exclude = (layout.numColumns < 1);
		return systemBar;
	}

	/**
	 * Per-alert resources are released by the dispose listeners attached in each present path, not
	 * here.
	 */
	@Override
	public void dispose() {
	}

	/**
	 * Returns the theme's DefaultBackground for the display; the colour belongs to the provider
	 * and is never disposed by this class.
	 */
	private Color getBgColor(final int style, final Display display) {
		final IColorProvider colorProvider = App.instance().themeBoss().getColorProvider(display);
		return colorProvider.getColor(IColorProvider.ColorId.DefaultBackground);
	}

	private Color getFgColor(final Display display) {
		return App.instance().themeBoss().getColorProvider(display)
				.getColor(IColorProvider.ColorId.DefaultForeground);
	}

	/**
	 * The first matching flag wins: information or question, then warning, then error.
	 * ICON_WARNING|ICON_ERROR therefore yields the warning image, and no icon bit yields null,
	 * which callers use to exclude the icon cell.
	 */
	private Image getImage(final int style) {
		String imageKey;
		if (((style & SWT.ICON_INFORMATION) == SWT.ICON_INFORMATION)
				|| ((style & SWT.ICON_QUESTION) == SWT.ICON_QUESTION)) {
			imageKey = ImageConst.DIALOG_INFO();
		} else if ((style & SWT.ICON_WARNING) == SWT.ICON_WARNING) {
			imageKey = ImageConst.DIALOG_WARNING();
		} else if ((style & SWT.ICON_ERROR) == SWT.ICON_ERROR) {
			imageKey = ImageConst.DIALOG_ERROR();
		} else {
			return null;
		}

		return ImageCache.getImage(imageKey);
	}

	@Override
	public Control present(final IAlert alert, final IAlertService service, final Composite parent) {
		// Promo is checked before update, and any other alert gets the general tinted panel built
		// below.
		if (alert instanceof PromoAlert) {
			return presentPromoAlert((PromoAlert) alert, parent);
		}

		if (alert instanceof UpdateAvailableAlert) {
			return presentUpdateAvailable((UpdateAvailableAlert) alert, service, parent);
		}

		final int style = alert.getStyle() | SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED | SWT.NO_REDRAW_RESIZE;
		final Display display = parent.getDisplay();
		final Color clrFg = getFgColor(display);
		final Color clrBg = getBgColor(style, display);

		// These two colours are owned by this panel: applyStyle allocates them, and they are freed
		// before each reallocation and when cmp is disposed.
		final Color[] panel = new Color[2]; // [0]=fill, [1]=border

		final Composite cmp = new Composite(parent, style);
		// INHERIT_FORCE makes descendants draw with the panel fill instead of their own
		// backgrounds.
		cmp.setBackgroundMode(SWT.INHERIT_FORCE);
		cmp.addListener(SWT.Dispose, e -> disposeAll(panel));

		cmp.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				// A null fill means applyStyle has not run yet or the colours were already
				// released, so nothing is drawn.
				if (clrBg.isDisposed() || panel[0] == null) {
					return;
				}

				final GC gc = e.gc;
				gc.setBackground(clrBg);
				// The clip is filled with the outer background first so the corners outside the
				// rounded shape show the surrounding colour rather than the tint.
				gc.fillRectangle(gc.getClipping());

				final Rectangle rcClient = cmp.getClientArea();
				gc.setAntialias(SWT.ON);
				gc.setBackground(panel[0]);
				gc.fillRoundRectangle(rcClient.x, rcClient.y, rcClient.width - 1, rcClient.height - 1, Const.ARC_M.x,
						Const.ARC_M.y);
				gc.setForeground(panel[1]);
				gc.drawRoundRectangle(rcClient.x, rcClient.y, rcClient.width - 1, rcClient.height - 1, Const.ARC_M.x,
						Const.ARC_M.y);
			}
		});

		final GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginWidth = 10;
		layout.marginHeight = 8;
		layout.horizontalSpacing = 10;
		cmp.setLayout(layout);
		cmp.setLayoutData(new GridData(GridData.FILL_BOTH));

		Image image = getImage(style);
		final ImageCanvas styleIcon = new ImageCanvas(cmp, SWT.NONE);
		styleIcon.setImage(image);
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gridData.exclude = (image == null);
		styleIcon.setLayoutData(gridData);

		final Composite body = new Composite(cmp, SWT.NONE);
		body.setBackgroundMode(SWT.INHERIT_FORCE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		final SelectableText messageControl = new SelectableText(body, SWT.NONE);
		messageControl.setText(StringUtil.makeSafe(alert.getText()));
		messageControl.setForeground(clrFg);

		final Composite buttons = new Composite(body, SWT.NONE);
		buttons.setBackgroundMode(SWT.INHERIT_FORCE);
		final RowLayout buttonsLayout = new RowLayout(SWT.HORIZONTAL);
		buttonsLayout.wrap = false;
		buttonsLayout.center = true;
		buttonsLayout.spacing = 6;
		buttonsLayout.marginLeft = 0;
		buttonsLayout.marginRight = 0;
		buttonsLayout.marginTop = 0;
		buttonsLayout.marginBottom = 0;
		buttons.setLayout(buttonsLayout);

		// AlertBodyLayout places the message text and the button row within the body.
		body.setLayout(new AlertBodyLayout(messageControl, buttons));

		final Composite barArea = new Composite(cmp, SWT.NONE);
		barArea.setForeground(clrFg);
		barArea.setBackgroundMode(SWT.INHERIT_FORCE);
		parent.setBackground(clrBg);
		GridLayout barAreaLayout = new GridLayout();
		barAreaLayout.marginHeight = 0;
		barAreaLayout.marginWidth = 0;
		barArea.setLayout(barAreaLayout);
		gridData = new GridData(SWT.END, SWT.FILL, false, true);
		gridData.exclude = true;
		barArea.setLayoutData(gridData);
		final Control systemBar = createSystemBar(barArea, alert, cmp);
		if ((systemBar != null) && !((GridData) systemBar.getLayoutData()).exclude) {
			gridData.exclude = false;
		}

		// Holds the current accent; each pill receives a supplier reading this slot, so a later
		// applyStyle changes the pill colour without rebuilding the buttons.
		final RGB[] accent = new RGB[1];

		// Rebuilds the button row from scratch: old pills are disposed, one AlertPill is created
		// per action, and each action's callback stores the return code and disposes the panel
		// when the close rule allows. The new pills are then marked against theming, and the fill
		// is applied only once it exists.
		final Runnable buildButtons = new Runnable() {
			@Override
			public void run() {
				if (buttons.isDisposed()) {
					return;
				}

				for (Control old : buttons.getChildren()) {
					old.dispose();
				}

				final List<AlertAction> actions = AlertActions.of(alert, UIMsg.constructedKeyBundle(), returnCode -> {
					alert.setReturnCode(returnCode);
					if (shouldClosePresenterAfterAction(alert, returnCode)) {
						cmp.dispose();
					}
				});

				for (AlertAction action : actions) {
					new AlertPill(buttons, action, () -> accent[0]);
				}

				excludeFromTheme(buttons);
				if (panel[0] != null) {
					buttons.setBackground(panel[0]);
				}
				buttons.requestLayout();
			}
		};

		// Recomputes the accent from the alert's current style and whether the background is dark.
		// The old panel colours are released before new fill and border colours are derived from
		// the background and accent, then applied to the containers before repainting.
		final Runnable applyStyle = new Runnable() {
			@Override
			public void run() {
				if (cmp.isDisposed()) {
					return;
				}

				final boolean dark = AlertAccent.isDark(clrBg.getRGB());
				accent[0] = AlertAccent.forStyle(alert.getStyle(), dark);
				final RGB base = clrBg.getRGB();
				disposeAll(panel);
				panel[0] = new Color(display, AlertAccent.fill(base, accent[0]));
				panel[1] = new Color(display, AlertAccent.border(base, accent[0]));

				cmp.setBackground(panel[0]);
				body.setBackground(panel[0]);
				buttons.setBackground(panel[0]);
				messageControl.setBackground(panel[0]);

				cmp.redraw();
				for (Control pill : buttons.getChildren()) {
					pill.redraw();
				}
			}
		};

		// Buttons are built before the style is applied, so on the first build the fill is still
		// null and applyStyle supplies it, then redraws the pills. Marking the whole tree
		// afterwards covers the pills as well.
		buildButtons.run();
		applyStyle.run();

		excludeFromTheme(cmp);

		// A style change refreshes both the icon and the accent colours, and an actions change
		// re-posts buildButtons, which checks disposal itself.
		final IAlertChangeListener onAlert = new IAlertChangeListener() {
			@Override
			public void styleChanged(final IAlert alert, final int oldValue, final int newValue) {
				if (!styleIcon.isDisposed()) {
					UiExecutor.instance().execute(() -> {
						if (!styleIcon.isDisposed()) {
							styleIcon.setImage(getImage(newValue));
							applyStyle.run();
						}
					});
				}
			}

			@Override
			public void textChanged(final IAlert alert, final String oldValue, final String newValue) {
				if (!messageControl.isDisposed()) {
					UiExecutor.instance().execute(() -> {
						if (!messageControl.isDisposed()) {
							messageControl.setText(newValue);
						}
					});
				}
			}

			@Override
			public void actionsChanged(final IAlert alert) {
				if (!messageControl.isDisposed()) {
					UiExecutor.instance().execute(buildButtons);
				}
			}
		};
		// The listener is tied to the message control, which is disposed along with cmp as its
		// descendant.
		messageControl.addListener(SWT.Dispose, e -> alert.removeAlertChangeListener(onAlert));
		alert.addAlertChangeListener(onAlert);

		return cmp;
	}

	/**
	 * Walks the subtree as it exists at call time, so controls added later are unmarked until
	 * marked again, as buildButtons does for new pills.
	 */
	private static void excludeFromTheme(final Control control) {
		control.setData(CSS_DISABLED_KEY, Boolean.TRUE);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				excludeFromTheme(child);
			}
		}
	}

	/**
	 * Entries are set to null after disposal so repeated calls are harmless and the paint listener
	 * sees a null fill.
	 */
	private static void disposeAll(final Color[] colors) {
		for (int i = 0; i < colors.length; i++) {
			if (colors[i] != null) {
				colors[i].dispose();
				colors[i] = null;
			}
		}
	}

	/**
	 * Lays out a three-column row with stretching spacers on both sides of the ticker. The
	 * ticker's callbacks run the alert's optional click action, close by calling onClose and
	 * disposing the row, and advance the promo rotation for the alert surface.
	 */
	private Control presentPromoAlert(final PromoAlert alert, final Composite parent) {
		final String tickerBody = StringUtil.makeSafe(alert.getTickerBody());

		final Composite row = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		row.setLayout(layout);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Left spacer balances the right spacer so the ticker content
		// sits centered in the row.
		final Label left = new Label(row, SWT.NONE);
		left.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final TickerControl ticker = new TickerControl(
				row,
				tickerBody,
				alert.getCtaLabel(),
				() -> {
					final Runnable r = alert.getOnMessageClick();
					if (r != null) {
						r.run();
					}
				},
				() -> {
					alert.onClose();
					row.dispose();
				},
				() -> PromoServices.get().advancePromoRotation(PromoSurface.ALERT),
				alert.getActivePromo().getId(),
				alert.getActivePromo().getRevision());
		// Keep the ticker in the centre cell at its preferred size; the
		// surrounding spacers absorb the row's extra width.
		ticker.getControl().setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		// When the alert's text changes (promo rotation), swap the message
		// and CTA in place rather than disposing the row. The listener is
		// removed when the row is disposed.
		final IAlertChangeListener promoRotateListener = new IAlertChangeListener() {
			@Override public void styleChanged(final IAlert a, final int oldValue, final int newValue) {}
			// Style changes are ignored; on a text change the ticker re-reads the body, CTA and
			// active promo id and revision from the alert rather than using newValue.
			@Override public void textChanged(final IAlert a, final String oldValue, final String newValue) {
				UiExecutor.instance().execute(() -> {
					if (row.isDisposed()) return;
					ticker.updateMessage(
							StringUtil.makeSafe(alert.getTickerBody()),
							alert.getCtaLabel(),
							alert.getActivePromo().getId(),
							alert.getActivePromo().getRevision());
				});
			}
		};
		alert.addAlertChangeListener(promoRotateListener);
		row.addListener(SWT.Dispose, e -> alert.removeAlertChangeListener(promoRotateListener));

		// Right spacer mirrors the left.
		final Label right = new Label(row, SWT.NONE);
		right.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return row;
	}
}
