package com.garmedor.internal.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.AddonInfo;
import com.garmedor.AddonInfoUtil;
import com.garmedor.ProductVersion;
import com.garmedor.license.v3.V3Credential;
import com.garmedor.license.v3.V3Licensing;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.Distribution;
import com.norvabex.util.Const;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ProductProperties;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.about.AboutBundleGroupData;
import org.eclipse.ui.internal.about.AboutFeaturesButtonManager;
import org.eclipse.ui.internal.about.AboutItem;
import org.eclipse.ui.internal.about.AboutTextManager;
import org.eclipse.ui.internal.dialogs.AboutFeaturesDialog;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * <p>
 * custom About dialog in order to display additional licensing information.
 * <p>
 * - copy the text to the clipboard<br>
 * - set focus on OK button
 * 
 */
// internal Eclipse about classes are used: not API
@SuppressWarnings("restriction")
public class AboutDialog
extends TrayDialog {
	
	/**
	 * Must not equal any standard dialog id such as OK_ID, or buttonPressed would route the Copy
	 * button to the default handling instead of the clipboard.
	 */
	private static final int			BTN_COPY_ID	= 1025;
	
	/**
	 * A product image wider than this many pixels suppresses the generated text entirely, so no
	 * licence details are shown.
	 */
	private static final int			MAX_IMAGE_WIDTH_FOR_TEXT = 250;
	
	private static final int			TEXT_MARGIN = 5;
	
	private AboutTextManager			aboutTextManager;
	
	private AboutFeaturesButtonManager	buttonManager = new AboutFeaturesButtonManager();
	
	private List<Image>					images = new ArrayList<Image>();
	
	private AboutItem					item;
	
	private AboutText aboutText;
	
	private IProduct					product = Platform.getProduct();
	
	private String						productName = ProductVersion.displayName();
	
	private StyledText					stAbout;
	
	
	/**
	 * Creates the about dialog.
	 */
	public AboutDialog(Shell parentShell) {
		super(parentShell);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
			case BTN_COPY_ID:
				if (stAbout != null)
					UiUtil.copyTextToClipboard(stAbout.getText());
				break;
			default:
				super.buttonPressed(buttonId);
				break;
		}
	}
	
	/**
	 * The about image and any feature images are SWT resources created by this dialog, so they are
	 * disposed here before the shell closes.
	 */
	@Override
	public boolean close() {
		for (int i = 0; i < images.size(); i++) {
			Image image = images.get(i);
			image.dispose();
		}
		return super.close();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(NLS.bind(WorkbenchMessages.AboutDialog_shellTitle, productName));
	}
	
	/**
	 * Runs both at creation and after every recreation of the text widget, so every style must be
	 * applied here. The bold ranges are applied last, after the text is set.
	 */
	void configureText(Composite parent) {
		StyleRange badBlue = null;
		Color background = JFaceColors.getBannerBackground(parent.getDisplay());
		Color foreground = JFaceColors.getBannerForeground(parent.getDisplay());
		
		// set the text and font of the "about" text.
		stAbout.setFont(parent.getFont());
		// The bold offsets were computed against aboutText.text, so the text shown must be that
		// same string.
		stAbout.setText(item.getText());
		// built but never applied
		badBlue = new StyleRange();
		badBlue.start = 0;
		badBlue.length = 20;
		badBlue.fontStyle = SWT.BOLD;
		
		stAbout.setCursor(null);
		stAbout.setBackground(background);
		stAbout.setForeground(foreground);
		stAbout.setMargins(TEXT_MARGIN, TEXT_MARGIN, TEXT_MARGIN, 0);
		
		// show the links if we're supposed to.
		aboutTextManager = new AboutTextManager(stAbout);
		aboutTextManager.setItem(item);
		// show the context menu for the text area.
		createTextMenu();
		
		// the styled text widget grabs the available space
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		stAbout.setLayoutData(gd);
		
		// aboutText is always set here, because item is only non-null after constructAboutText has
		// run.
		makeBold(aboutText.header[0], aboutText.header[1]);
		
		for (int[] range : aboutText.bold) {
			makeBold(range[0], range[1]);
		}
	}
	
	private String constructAboutText() {
		// Also stores the bold ranges that configureText applies later.
		aboutText = currentAboutText(ProductVersion.aboutDialogVersion());
		return aboutText.text;
	}
	
	
	/**
	 * version, edition, source, afterTrial, trialDays,
	 * classic key info, v3 claims, email and line ending
	 * come from their respective providers.
	 */
	static AboutText currentAboutText(String version) {
		AddonInfo info = AddonInfoUtil.addonInfo();
		return aboutText(version, info.edition(), info.source(),
			info.afterTrial(), AddonInfoUtil.remainingDays(info), info,
			V3Licensing.inEffect(), V3Licensing.inEffectEmail(),
			Const.LINE_ENDING, V3Licensing.revoked(), legacyKeyLine(info));
	}

	/** The line naming the edition held via a v2 key, null when no such
	 *  edition is held. */
	// package-visible for the test-suite
	static String legacyKeyLine(AddonInfo info) {
		// A null key edition yields a null line, which the text builder skips.
		Addon.Edition key = info.v2KeyEditionHeld();
		return key == null
			? null
			: legacyKeyLine(key, Distribution.isV3Gated());
	}

	/**
	 * @param gated true when the v3 gate is active: the gated message is
	 * used instead of the bridge message.
	 */
	// package-visible for the test-suite
	static String legacyKeyLine(Addon.Edition key, boolean gated) {
		return NLS.bind(gated
				? UIMsg.V3Gate_aboutKeyGated
				: UIMsg.V3Gate_aboutKeyBridge,
			key.displayName());
	}

	/**
	 * Uses the platform line ending.
	 */
	// package-visible for the test-suite
	static AboutText aboutText(String version, Addon.Edition edition,
		AddonInfo.Source source, Addon.Edition afterTrial, int trialDaysLeft,
		AddonInfo classic, V3Credential.Claims v3, String v3Email) {
		return aboutText(version, edition, source, afterTrial, trialDaysLeft,
			classic, v3, v3Email, Const.LINE_ENDING);
	}

	/**
	 * The text: the product line, then depending on the source the v3
	 * licence details, the v2 key holder's details and key, or the trial
	 * status followed by the licence or holder details.
	 *
	 * @param edition   currently active edition
	 * @param source    how the edition is established
	 * @param afterTrial edition an ended trial degrades to
	 * @param trialDaysLeft trial days left: pos = days left,
	 *        0 = trial ended, neg = no trial days known
	 * @param classic   v2 (classic) key info: holder details + key
	 * @param v3        v3 licence claims, null if none
	 * @param v3Email   email of the active licence, null if none
	 * @param lineEnding line break used
	 */
	// package-visible for the test-suite
	static AboutText aboutText(String version, Addon.Edition edition,
		AddonInfo.Source source, Addon.Edition afterTrial, int trialDaysLeft,
		AddonInfo classic, V3Credential.Claims v3, String v3Email, String lineEnding) {
		return aboutText(version, edition, source, afterTrial, trialDaysLeft,
			classic, v3, v3Email, lineEnding, null);
	}
	
	/**
	 * Without a legacy key line.
	 */
	// package-visible for the test-suite
	static AboutText aboutText(String version, Addon.Edition edition,
		AddonInfo.Source source, Addon.Edition afterTrial, int trialDaysLeft,
		AddonInfo classic, V3Credential.Claims v3, String v3Email, String lineEnding,
		V3Credential.Claims revoked) {
		return aboutText(version, edition, source, afterTrial, trialDaysLeft,
			classic, v3, v3Email, lineEnding, revoked, null);
	}

	/**
	 * @param revoked deactivated v3 licence, null if none; appended as a
	 *        bold line.
	 * @param legacyKeyLine line about an edition held via a v2 key
	 *        ({@link #legacyKeyLine(AddonInfo)}), null when none.
	 */
	// package-visible for the test-suite
	static AboutText aboutText(String version, Addon.Edition edition,
			AddonInfo.Source source, Addon.Edition afterTrial, int trialDaysLeft,
			AddonInfo classic, V3Credential.Claims v3, String v3Email, String lineEnding,
			V3Credential.Claims revoked, String legacyKeyLine) {
		// The blank line placed before every detail, e.g. "\r\n\r\n" when lineEnding is "\r\n".
		String dnl = lineEnding + lineEnding;
		StringBuilder sbText = new StringBuilder();
		List<int[]> bold = new ArrayList<int[]>();
		// 1st line
		String productInfo = (edition == Addon.Edition.FREE)
			? NLS.bind(UIMsg.AboutDlg_productInfoFree, version)
			: (source == AddonInfo.Source.V2_KEY)
			? NLS.bind(UIMsg.AboutDlg_productInfoNoEdition, version)
			: NLS.bind(UIMsg.AboutDlg_productInfo, new String[]{version, edition.displayName()});
		sbText.append(productInfo);
		// Taken from productInfo alone, before anything else is appended, so offset 0 is valid in
		// the final text.
		int[] header = header(productInfo);
		// append the details depending on the source of the edition
		switch (source) {
			case V3_LICENCE:
				appendV3Details(sbText, bold, dnl, v3, v3Email);
				break;
			case CLASSIC_KEY:
			case V2_KEY:
				// For these sources, classic must be non-null.
				appendHolderDetails(sbText, bold, dnl, classic);
				// the v2 key line follows the holder's details
				if (legacyKeyLine != null)
					sbText.append(dnl).append(legacyKeyLine);
				// The key is tested with isEmpty, so it must not be null here.
				String key = classic.paramValueAsString(AddonInfo.Param.KEY);
				if (!key.isEmpty() && !key.equals("MC0CFCha-B6VCxE8D-L3yQ8zCZ-PUtb+F3E-AhUAkWkQ-SHKG7umL-TYEmVDg/-menFts0=")) {
					sbText.append(dnl);
					sbText.append(UIMsg.AboutDlg_licenseKey);
					sbText.append(lineEnding);
					sbText.append(key);
				}
				break;
			case TRIAL:
				// a v3 licence is held and the trial leaves the free edition:
				// the remaining details belong to the licence.
				boolean freeAfter = afterTrial == Addon.Edition.FREE && v3 != null;
				// An empty status, from a negative day count without freeAfter, makes appendDetail
				// drop the whole trial line.
				appendDetail(sbText, bold, dnl, UIMsg.AboutDlg_trial, trialStatus(trialDaysLeft, freeAfter));
				if (freeAfter)
					appendV3Details(sbText, bold, dnl, v3, v3Email);
				else
					appendHolderDetails(sbText, bold, dnl, classic);
				break;
			// Only the product line, plus any deactivated-licence line.
			default:
				// no details
				;
		}
		// a deactivated licence
		if (revoked != null) {
			// Added after every source, so it is always the last line. Its bold range covers the
			// whole line, because the start is taken before the append.
			String deactivated = NLS.bind(UIMsg.AboutDlg_licenseDeactivated, Long.toString(revoked.licenseId));
			sbText.append(dnl);
			bold.add(new int[]{sbText.length(), deactivated.length()});
			sbText.append(deactivated);
		}
		return new AboutText(sbText.toString(), header, bold);
	}
	
	/**
	 * The trial's status line. `daysLeft` (pos = days left, 0 = ended,
	 * neg = unknown), `freeAfter` when the ended trial leaves the free edition.
	 */
	static String trialStatus(int daysLeft, boolean freeAfter) {
		// 0 is checked before the sign, so an ended trial never shows a day count.
		if (daysLeft == 0)
			return UIMsg.AboutDlg_trialEnded;
		if (daysLeft < 0)
			return freeAfter ? UIMsg.AboutDlg_trialThenFree : "";
		// MessageFormat formats the number in the default locale, e.g. 1234 becomes "1,234" in
		// English. A single quote in these messages must be doubled.
		return MessageFormat.format(
			freeAfter
				? UIMsg.AboutDlg_trialDaysLeftThenFree
				: UIMsg.AboutDlg_trialDaysLeft,
			daysLeft);
	}
	
	private static void appendV3Details(
		StringBuilder sbText, List<int[]> bold, String dnl, V3Credential.Claims v3, String v3Email) {
		
		// Without claims, nothing is added, not even the email.
		if (v3 == null)
			return;
		appendDetail(sbText, bold, dnl, UIMsg.AboutDlg_email, v3Email);
		appendDetail(sbText, bold, dnl, UIMsg.AboutDlg_licenseId, Long.toString(v3.licenseId));
	}
	
	private static void appendHolderDetails(
		StringBuilder sbText, List<int[]> bold, String dnl, AddonInfo classic) {
		
		// empty values are skipped by appendDetail
		appendDetail(sbText, bold, dnl, UIMsg.AboutDlg_licensedTo, classic.paramValueAsString(AddonInfo.Param.NAME));
		appendDetail(sbText, bold, dnl, UIMsg.AboutDlg_email,      classic.paramValueAsString(AddonInfo.Param.EMAIL));
		appendDetail(sbText, bold, dnl, UIMsg.AboutDlg_company,    classic.paramValueAsString(AddonInfo.Param.FIRM));
	}
	
	/**
	 * Looks for a literal "\n\n" in the message text, not for lineEnding. For example, "A\n\nB"
	 * gives {0, 1}, and text with no blank line is bold in full.
	 */
	static int[] header(String productInfo) {
		int end = productInfo.indexOf("\n\n");
		// index (0), length (1): length up to the first blank line, else the whole text
		return new int[]{0, end < 0 ? productInfo.length() : end};
	}
	
	private static void appendDetail(
		StringBuilder sbText, List<int[]> bold, String dnl, String label, String value) {
		
		// A null or empty value adds neither the label nor the blank line.
		if (value == null || value.isEmpty())
			return;
		sbText.append(dnl);
		sbText.append(label);
		// Only the value is bold, not the label. For example, at length 40 with a 2-char dnl and
		// the 7-char label "Email: ", the range is {49, value length}.
		bold.add(new int[]{sbText.length(), value.length()});
		sbText.append(value);
	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// createButton adds one column to the bar's GridLayout for each button.
		parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createButton(parent, BTN_COPY_ID, UIMsg.AboutDlg_copyToClipboard, false);
		
		// a blank label separating the 'Copy' button from the OK button
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		{
			// The filler label is not created through createButton, so its column is added by
			// hand. Without it, OK would wrap to a second row. Unequal widths let the label take
			// the spare space and push OK to the right.
			GridLayout layout = (GridLayout) parent.getLayout();
			layout.numColumns++;
			layout.makeColumnsEqualWidth = false;
		}
		final Button btnOk = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		
		btnOk.setFocus();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Image imgAbout = null;
		// Reset so that no text widget is created when the text is suppressed.
		item = null;
		if (product != null) {
			ImageDescriptor imgDescriptor = ProductProperties.getAboutImage(product);
			if (imgDescriptor != null) {
				imgAbout = imgDescriptor.createImage();
			}
			// Omit the text if there's a large image available
			// as that one has everything included
			if (imgAbout == null || imgAbout.getBounds().width <= MAX_IMAGE_WIDTH_FOR_TEXT) {
				String aboutText = constructAboutText();
				if (aboutText != null) {
					item = AboutTextManager.scan(aboutText);
				}
			}
			// Only images actually created are tracked for disposal in close.
			if (imgAbout != null) {
				images.add(imgAbout);
			}
		}
		final Composite workArea = new Composite(parent, SWT.NONE);
		// a layout with spacing 0
		GridLayout workLayout = new GridLayout();
		workLayout.marginHeight = 0;
		workLayout.marginWidth = 0;
		workLayout.verticalSpacing = 0;
		workLayout.horizontalSpacing = 0;
		workArea.setLayout(workLayout);
		workArea.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Color background = JFaceColors.getBannerBackground(parent.getDisplay());
		Color foreground = JFaceColors.getBannerForeground(parent.getDisplay());
		// the image and text composite.
		Composite top = (Composite) super.createDialogArea(workArea);
		// a layout with spacing 0
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		top.setLayout(layout);
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		top.setBackground(background);
		top.setForeground(foreground);
		
		// container for image / text
		final Composite topContainer = new Composite(top, SWT.NONE);
		topContainer.setBackground(background);
		topContainer.setForeground(foreground);
		layout = new GridLayout();
		// Two columns only when both the image and the text are shown.
		layout.numColumns = imgAbout != null && item != null ? 2 : 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		topContainer.setLayout(layout);
		
		// compute the minimum height
		GC gc = new GC(parent);
		int lineHeight = gc.getFontMetrics().getHeight();
		gc.dispose();
		int topContainerHeightHint = 100;
		// At least 100 px and at least six text lines, e.g. a line height of 20 gives 120.
		topContainerHeightHint = Math.max(topContainerHeightHint, lineHeight * 6);
		
		// About image
		if (imgAbout != null) {
			Label imageLabel = new Label(topContainer, SWT.NONE);
			imageLabel.setBackground(background);
			imageLabel.setForeground(foreground);
			
			GridData data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			data.verticalAlignment = GridData.BEGINNING;
			data.grabExcessHorizontalSpace = false;
			imageLabel.setLayoutData(data);
			imageLabel.setImage(imgAbout);
			topContainerHeightHint = Math.max(topContainerHeightHint, imgAbout.getBounds().height);
		}
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		topContainer.setLayoutData(data);
		topContainer.setSize(432, topContainerHeightHint);
		
		
		// Text
		if (item != null) {
			stAbout = new StyledText(topContainer, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
			configureText(topContainer);
			// Measures the widget's border and margins. For example, a 110x108 result gives xTrim
			// 10 and yTrim 8.
			Rectangle rect = stAbout.computeTrim(0, 0, 100, 100);
			final int xTrim = rect.width - 100;
			final int yTrim = rect.height - 100;
			topContainer.addControlListener(new ControlAdapter() {
				@Override
				public void controlResized(ControlEvent e) {
					stAbout.setSize(-1, -1);
					topContainer.layout(true);
					
					Point size = stAbout.getSize();
					int availableHeight = size.y - yTrim;
					int availableWidth = size.x - xTrim - 10; // allow for scroll bar
					
					Point newSize = stAbout.computeSize(availableWidth, SWT.DEFAULT, true);
					
					int style = stAbout.getStyle();
					// text taller than the available height => scroll, else don't
					if (newSize.y > availableHeight) {
						// The widget is replaced only when the style must actually change. The
						// listener lays out again, so recreating every time would churn widgets.
						if ((style & SWT.V_SCROLL) == 0) {
							recreateWrappedText(topContainer, true);
						}
					} else {
						if ((style & SWT.V_SCROLL) != 0) {
							recreateWrappedText(topContainer, false);
						}
					}
	
					topContainer.layout(true);
				}
			});
		}
		// a line under the top area
		Label bar = new Label(workArea, SWT.HORIZONTAL | SWT.SEPARATOR);
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		bar.setLayoutData(data);
		
		// a composite to be filled as desired by subclasses
		Composite bottom = (Composite) super.createDialogArea(workArea);
		layout = new GridLayout();
		bottom.setLayout(layout);
		data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;
		bottom.setLayoutData(data);
		
		return workArea;
	}
	
	
	/**
	 * Returns null when the manager does not add the group, so callers must check for null. The
	 * created image is tracked for disposal in close.
	 */
	private Button createFeatureButton(Composite parent, final AboutBundleGroupData info) {
		if (!buttonManager.add(info))
			return null;
		
		ImageDescriptor desc = info.getFeatureImage();
		Image featureImage = null;
		Button button = new Button(parent, SWT.PUSH | SWT.FLAT);
		button.setData(info);
		
		// add image
		featureImage = desc.createImage();
		images.add(featureImage);
		button.setImage(featureImage);
		
		button.setToolTipText(info.getProviderName());
	
		button.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = info.getProviderName();
			}
		});
	
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// find the related aboutInfos
				AboutBundleGroupData[] groupInfos = buttonManager.getRelatedInfos(info);
				AboutBundleGroupData selection = (AboutBundleGroupData) event.widget.getData();
				AboutFeaturesDialog d = new AboutFeaturesDialog(getShell(), productName, groupInfos, selection);
				d.open();
			}
		});
		
		return button;
	}
	
	/**
	 * Create a context menu (copy, select all) for the styled text.
	 */
	private void createTextMenu() {
		final MenuManager textManager = new MenuManager();
		textManager.add(new CommandContributionItem(new CommandContributionItemParameter(PlatformUI.getWorkbench(), null, "org.eclipse.ui.edit.copy", CommandContributionItem.STYLE_PUSH)));//$NON-NLS-1$
		textManager.add(new CommandContributionItem(new CommandContributionItemParameter(PlatformUI.getWorkbench(), null, "org.eclipse.ui.edit.selectAll", CommandContributionItem.STYLE_PUSH)));//$NON-NLS-1$
		stAbout.setMenu(textManager.createContextMenu(stAbout));
		// Every recreation of the text builds a new menu manager, and this ties each one's
		// lifetime to its widget.
		stAbout.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				textManager.dispose();
			}
		});
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	/**
	 * SWT rejects ranges that go beyond the text length with an exception, so the offsets must
	 * match the text set in configureText.
	 */
	private void makeBold(int startIx, int length) {
		StyleRange badBlue = new StyleRange();
		badBlue.start = startIx;
		badBlue.length = length;
		badBlue.fontStyle = SWT.BOLD;
		stAbout.setStyleRange(badBlue);
	}
	
	private boolean needsLineBreak(String value) {
		if (value.length() >= 60) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Focus and selection are captured before dispose and restored on the new widget. The resize
	 * listener sits on parent, so it survives the swap.
	 */
	void recreateWrappedText(Composite parent, boolean withScrolling) {
		int style = stAbout.getStyle();
		if (withScrolling) {
			style |= SWT.V_SCROLL;
		} else {
			// XOR clears V_SCROLL only because the caller passes false only when that bit is set.
			style ^= SWT.V_SCROLL;
		}
		
		boolean hasFocus = stAbout.isFocusControl();
		Point selection = stAbout.getSelection();
		stAbout.dispose();
		// The new widget becomes the parent's last child, so it stays in the text column after the
		// image label.
		stAbout = new StyledText(parent, style);
		configureText(parent);
		
		if (hasFocus)
			stAbout.setFocus();
		stAbout.setSelection(selection);
	}
	
	
	/** About text with highlights: the first line and the detail lines,
	 *  each (index, len) for StyleRanges. */
	// package-visible for the test-suite
	static final class AboutText {
		
		final String text;
		final int[] header;
		final List<int[]> bold;
		
		AboutText(String text, int[] header, List<int[]> bold) {
			this.text = text;
			this.header = header;
			this.bold = bold;
		}
	}
}
