package com.garmedor.ui.dialogs;

import com.garmedor.Addon;
import com.garmedor.AddonException;
import com.garmedor.AddonInfo;
import com.garmedor.AddonInfoRegisterer;
import com.garmedor.AddonInfoUtil;
import com.garmedor.MissingInfoAddonException;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.license.v3.V3InstallId;
import com.garmedor.license.v3.V3Licensing;
import com.garmedor.license.v3.V3UpgradeLinks;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.Distribution;
import com.norvabex.StringUtil;
import com.norvabex.jface.util.DialogUtil;

import java.util.Calendar;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddonInfoDialog extends UserInfoDialog {
	/** The width of the dialog in characters. */
	private static final int WIDTH_CHARS = 68;
	/** The width of a {@link Text text field} for "single-line string". */
	private static final int FIELD_CHARS = 44;
	/** Loose pattern for a plausible email address. */
	private static final Pattern REGEX_EMAIL = Pattern.compile(".+@.{2,}\\..{2,}");

	private Button chbCanEmail;
	private IPreferenceStore prefs;
	/** The text field that contains the license key. */
	protected Text txtKey;
	/**
	 * Offers an upgrade for invalid v1 keys. The link is excluded from layout
	 * and hidden except when validation reported an invalid key.
	 */
	private Link upgradeV1Link;

	/** Determines if the UI shows all user information fields. */
	protected boolean userInfoUI = true;

	/**
	 * Creates the dialog with the valid {@link com.garmedor.AddonInfo}
	 * instance.
	 * 
	 * @param parentShell
	 *            Parent shell of the dialog.
	 * @param addonInfo
	 *            The License information.
	 */
	public AddonInfoDialog(Shell parentShell, AddonInfo addonInfo) {
		super(parentShell);

		this.info = addonInfo;
		addonInfo.setEditing(true);

		prefs = PrefUtil.getGlobalPrefs();
	}

	/**
	 * Called before the dialog is closed.
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#close()
	 */
	@Override
	public boolean close() {
		// Editing mode, set in the constructor, ends on every close path, including cancel and the
		// close after activation.
		info.setEditing(false);
		return super.close();
	}

	/**
	 * Gets the {@link com.garmedor.AddonInfo} instance that this dialog
	 * manipulates
	 * 
	 * @return {@link com.garmedor.AddonInfo} instance.
	 */
	public AddonInfo addonInfo() {
		return info;
	}

	/**
	 * Configures the dialog title.
	 * 
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(UIMsg.AddonInfoDlg_title);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Validation runs here, not in createDialogArea, because enableOK needs the OK button to
		// exist before it can set its state.
		validateAndShowStatus(true);
	}

	/**
	 * Creates a panel with textboxes for all the information fields of the
	 * {@link com.garmedor.AddonInfo}.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		if (userInfoUI) {
			setTitle(UIMsg.AddonInfoDlg_title);
			setMessage(UIMsg.AddonInfoDlg_msg);

			Control[] ctlLabel = new Control[1];
			txtKey = createTextControl(dialogArea, AddonInfo.Param.KEY, 4, ctlLabel);
			initializeLicenseField(info);
			txtKey.setBackground(clrRequired);

			// Offer activating an already-purchased v3 key. When a key was
			// activated, this dialog closes with the cancel return code.
			if (V3Licensing.available()) {
				new Label(dialogArea, SWT.NONE); // placeholder
				Link activate = new Link(dialogArea, SWT.NONE);
				activate.setText(UIMsg.ActivateV3Dlg_haveCode);
				activate.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
				activate.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						ActivateV3Dialog dialog = new ActivateV3Dialog(getShell(), false);
						dialog.open();
						if (dialog.activated()) {
							// After an activation the dialog closes with CANCEL, so okPressed
							// never runs and the registration info is not sent.
							setReturnCode(CANCEL);
							close();
						}
					}
				});
			}

			// Offer an upgrade from v1; the link stays hidden until an
			// invalid key is seen.
			if (Distribution.mayReferToPaidEditions()) {
				new Label(dialogArea, SWT.NONE); // placeholder
				upgradeV1Link = new Link(dialogArea, SWT.NONE);
				upgradeV1Link.setText(UIMsg.V3Gate_invalidKeyV1);
				GridData linkData = new GridData(GridData.FILL, SWT.TOP, true, false);
				// Excluded from the layout as well as hidden, so the empty row takes no space
				// until showUpgradeV1Link sets exclude back to false.
				linkData.exclude = true;
				upgradeV1Link.setLayoutData(linkData);
				upgradeV1Link.setVisible(false);
				upgradeV1Link.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						V3UpgradeLinks.open(
								invalidKeyOfferUrl(txtKey.getText().replaceAll("\\s", ""),
										V3InstallId.existing()));
					}
				});
			}

			// Required fields
			DialogUtil.insertSpace(dialogArea, false, 2);

			// "Product registration" subsection with its explanatory hint.
			Label personalizeLabel = new Label(dialogArea, SWT.WRAP);
			GridData gridData = new GridData(GridData.FILL, SWT.TOP, true, false);
			gridData.horizontalSpan = 2;
			personalizeLabel.setLayoutData(gridData);
			personalizeLabel.setText(UIMsg.AddonInfoDlg_personalize);

			txtName = createTextControl(dialogArea, AddonInfo.Param.NAME, 4);
			txtEmail = createTextControl(dialogArea, AddonInfo.Param.EMAIL, 4);
			txtCompany = createTextControl(dialogArea, AddonInfo.Param.FIRM, 4);
			txtCompany.setBackground(clrOptional);

			// "Can email me" checkbox
			new Label(dialogArea, SWT.NONE); // placeholder
			chbCanEmail = new Button(dialogArea, SWT.CHECK);
			gridData = new GridData(GridData.FILL, SWT.TOP, true, false);
			gridData.horizontalAlignment = SWT.NONE;
			chbCanEmail.setLayoutData(gridData);
			chbCanEmail.setText(UIMsg.AddonInfoDlg_emailMe);
			chbCanEmail.setSelection(prefs.getBoolean(PrefKey.C_CAN_EMAIL.toString()));

			chbCanEmail.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					boolean canEmail = chbCanEmail.getSelection();
					// update the email preference only on an actual change
					if (canEmail != prefs.getBoolean(PrefKey.C_CAN_EMAIL.toString())) {
						prefs.setValue(PrefKey.C_CAN_EMAIL.toString(), canEmail);
						// treat this as an update of the user-info
						setSendInfo(canEmail);
						validateAndShowStatus(false);
					}
				}
			});

			// Change the widths
			int fieldWidth = convertWidthInCharsToPixels(FIELD_CHARS);
			for (Text text : new Text[] { txtKey, txtName, txtEmail, txtCompany }) {
				gridData = (GridData) text.getLayoutData();
				gridData.widthHint = fieldWidth;
			}
			// Slightly narrower than the dialog so the hint wraps with room to spare.
			gridData = (GridData) personalizeLabel.getLayoutData();
			// 8 characters fewer than WIDTH_CHARS, i.e. a hint width of 60 characters.
			gridData.widthHint = convertWidthInCharsToPixels(WIDTH_CHARS - 8);

			installListeners();
		}
		attachWebHelp(dialogArea, UiUtil.HelpContext.DIALOG, "install-license-key"); //$NON-NLS-1$
		return dialogArea;
	}

	/**
	 * @see com.garmedor.ui.dialogs.UserInfoDialog#enableInfoControls(boolean)
	 */
	@Override
	protected void enableInfoControls(boolean enable) {
		super.enableInfoControls(enable);
		chbCanEmail.setEnabled(enable);
	}

	/**
	 * Enable the OK button depending on the validity of the dialog.
	 * 
	 * @param enable
	 *            <code>true</code> if the button should be enabled,
	 *            <code>false</code> otherwise.
	 */
	private void enableOK(boolean enable) {
		// The OK button may not exist yet.
		Button btnOk = getButton(OK);
		if (btnOk != null)
			getButton(OK).setEnabled(enable);
	}

	/**
	 * @return <code>true</code> if the registration (license) information should
	 *         be sent, <code>false</code> if the user prefers not to send.
	 */
	private boolean getSendInfo() {
		return prefs.getBoolean(PrefKey.C_SEND_REG_INFO.toString());
	}

	/** {@inheritDoc} */
	@Override
	protected Point getInitialSize() {
		Point natural = super.getInitialSize();
		if (!userInfoUI) {
			return natural;
		}

		// Width is capped at WIDTH_CHARS, and the height is recomputed for that width so wrapped
		// labels get their full height.
		int width = Math.min(natural.x,
				convertWidthInCharsToPixels(WIDTH_CHARS));
		return new Point(width,
				getShell().computeSize(width, SWT.DEFAULT, true).y);
	}

	/**
	 * The AddonInfo dialog is resizable and uses the sheet style.
	 */
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
	}

	/**
	 * Initializes the license key field.
	 * 
	 * @param info
	 *            Addon information.
	 */
	protected void initializeLicenseField(AddonInfo info) {
		// For the default key, show the required field marker instead of the key.
		String key = info.paramValueAsString(AddonInfo.Param.KEY);
		// The field is left empty when the stored key equals this fixed default value, so only a
		// key that differs from it is ever shown and edited.
		if (key.equals("MC0CFCha-B6VCxE8D-L3yQ8zCZ-PUtb+F3E-AhUAkWkQ-SHKG7umL-TYEmVDg/-menFts0=")) {
			txtKey.setBackground(clrRequired);
		} else
			txtKey.setText(info.paramValueAsString(AddonInfo.Param.KEY));
	}

	/**
	 * Attaches listeners to the text boxes. Dynamic validation is triggered by
	 * modifying any field.
	 */
	private void installListeners() {
		ModifyListener onModify = new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				Text txt = (Text) event.widget;
				// Only fields created with a Param in their data are handled, and text fields
				// without one are ignored.
				AddonInfo.Param param = (AddonInfo.Param) txt.getData();
				if (param == null)
					return;

				String text = txt.getText();
				if (param == AddonInfo.Param.KEY) {
					// Whitespace is stripped before comparing, so a key pasted with line breaks or
					// spaces counts as the same key, and reformatting alone changes nothing.
					text = text.replaceAll("\\s", "");
					if (!text.equals(info
							.paramValueAsString(AddonInfo.Param.KEY))) {
						info.setParamValue(param, text);
						// In the trial edition, every real change of the key also resets TIME to
						// the current moment. Edits that only add or remove whitespace never reach
						// this point.
						if (info.edition() == Addon.Edition.TRIAL) {
							// refresh the trial start time on every key change
							info.setParamValue(AddonInfo.Param.TIME,
									Calendar.getInstance().getTimeInMillis());
						}
					}
				} else {
					info.setParamValue(param, text);
				}
				// treat this as an update of the user-info
				setSendInfo(true);
				validateAndShowStatus(false);
			}
		};

		txtName.addModifyListener(onModify);
		txtEmail.addModifyListener(onModify);
		txtCompany.addModifyListener(onModify);
		txtKey.addModifyListener(onModify);

		// Add a mouse listener to preselect the key.
		txtKey.addMouseListener(new MouseAdapter() {
			private boolean hadSelection = false;

			public void mouseDown(MouseEvent event) {
				// Select everything only when nothing is selected. An existing selection is kept
				// so a drag-selection is not overridden.
				if (txtKey.getSelectionText().trim().length() == 0) {
					txtKey.selectAll();
					hadSelection = false;
				} else {
					hadSelection = true;
				}
			}

			public void mouseUp(MouseEvent event) {
				/* maybe just a click */
				if (!hadSelection && txtKey.getSelectionText().trim().isEmpty()) {
					txtKey.selectAll();
				}
			}
		});
	}

	/**
	 * The upgrade offer url for an invalid-key recovery: the invalid key and
	 * the installId are passed along. Pure URL assembly, kept separate from
	 * the link.
	 */
	static String invalidKeyOfferUrl(String typedKey, String installId) {
		return V3UpgradeLinks.upgradeOffer(typedKey, installId);
	}

	/**
	 * Shows or hides the v1 upgrade link, resizing the shell only on a
	 * visibility change.
	 */
	private void showUpgradeV1Link(boolean show) {
		// Nothing happens when the link was never created (paid editions may not be referred to)
		// or when its visibility already matches.
		if (upgradeV1Link == null || upgradeV1Link.isDisposed()
				|| upgradeV1Link.getVisible() == show)
			return;
		((GridData) upgradeV1Link.getLayoutData()).exclude = !show;
		upgradeV1Link.setVisible(show);
		Shell shell = getShell();
		if (shell == null || shell.isDisposed())
			return;
		Point size = shell.getSize();
		// The preferred height is measured before the layout, and the shell only grows. Hiding the
		// link never shrinks it.
		Point wanted = shell.computeSize(size.x, SWT.DEFAULT, true);
		shell.layout(true, true);
		if (wanted.y > size.y)
			shell.setSize(size.x, wanted.y);
	}

	/**
	 * Checks whether the specified {@link AddonInfo.Param UserInfo Param}
	 * should be presented as a required parameter.
	 * 
	 * <p>
	 * This works in the same way as {@link AddonInfo.Param#isRequired()}.
	 * </p>
	 * 
	 * @param param
	 *            A {@link AddonInfo.Param UserInfo Param} to be validated.
	 * 
	 * @return <code>true</code> if the parameter should be presented as a
	 *         required field, <code>false</code> otherwise
	 */
	protected boolean isDisplayRequired(AddonInfo.Param param) {
		return param.isRequired();
	}

	/**
	 * Tests whether the user wishes to send the registration information. Sends
	 * the registration information only if the user wishes to do so.
	 */
	@Override
	protected void okPressed() {
		if (!validateAndShowStatus(false))
			return; // not good enough to exit

		// Saving and registration only happen when sending is on. OK is otherwise disabled anyway,
		// so this mainly guards other callers.
		if (getSendInfo()) {
			AddonInfoUtil.save();
			AddonInfoRegisterer.instance().tryRegister(AddonInfoUtil
					.addonInfo());
		}

		super.okPressed();
	}

	/**
	 * Stores whether the registration information should be sent.
	 * 
	 * @param sendInfo
	 *            <code>true</code> if the registration information should be
	 *            sent, <code>false</code> otherwise.
	 */
	private void setSendInfo(boolean sendInfo) {
		prefs.setValue(PrefKey.C_SEND_REG_INFO.toString(), sendInfo);
	}

	/**
	 * Validates the License field and enables the OK button when valid.
	 * 
	 * @return <code>true</code> when the key is valid.
	 */
	protected boolean validateAndShowStatus(boolean showDefault) {
		AddonException exception = null;
		boolean addonOk = true;
		try {
			// A MissingInfoAddonException keeps addonOk true: a missing key still lets the user
			// fill in the other fields, and only the error text is shown. Any other AddonException
			// disables them. It must be caught after the subtype.
			info.validate();
			info.addon();
		} catch (MissingInfoAddonException ex) {
			// don't really have a key - not the main focus here anyway
			exception = ex;
		} catch (AddonException ex) {
			exception = ex;
			addonOk = false;
		}

		// A valid key exists
		if (addonOk) {
			enableInfoControls(true);
			setErrorMessage(null);

			String installNew = UIMsg.AddonInfoDlg_installNew;

			// Paused for a legacy key: the current paid line needs its own key.
			if (info.isPausedForLegacyKey()) {
				txtKey.setBackground(clrOptional);
				String msg = NLS.bind(UIMsg.V3Gate_keyDialogMessage,
						info.legacyKeyEdition().displayName()) + installNew;
				setMessage(msg);
				// The bold range ends at the first ".\n", or covers the whole message when there
				// is none.
				makeMessageBold(0,
						msg.indexOf(".\n") == -1 ? msg.length()
								: msg.indexOf(".\n"));
			}
			else if (info.edition() == Addon.Edition.TRIAL) {
				txtKey.setBackground(clrRequired); // only required for trial now
	
				String msg = AddonInfoUtil.constructReminderMessage()
						+ ".\n" + installNew;
	
				setMessage(msg);
	
				// If the reminder text lacks this phrase, startIx is -1 and the search for the end
				// runs from the start of the message.
				int startIx = msg.indexOf("Your GarmeDor");
				int endIx = msg.indexOf(".\n", startIx);
				makeMessageBold(startIx, endIx);
			} else {
				txtKey.setBackground(clrOptional);
	
				String edition = info.edition().displayName();
				String msg = NLS.bind(UIMsg.AddonInfoDlg_validated, edition) + installNew;
				setMessage(msg);
	
				// bold the first line
				int endIx = msg.indexOf(".\n");
				makeMessageBold(0, endIx != -1 ? endIx : msg.length());
			}
		} else {
			txtKey.setBackground(clrRequired);
			txtKey.redraw();

			enableInfoControls(false);
		}

		// Check if there's an exception, displays associated error
		boolean keyInvalid = false;
		if (exception != null) {
			String msg = getErrorMessage(exception);
			// With showDefault set (the first call, from the button bar), an empty error message
			// stays empty. Later calls replace it with the invalid-key text so the user sees why
			// OK is off.
			if (!showDefault && StringUtil.isEmpty(msg)) {
				msg = UIMsg.AddonException_invalidKey;
			}

			setErrorMessage(msg);
			// The upgrade link depends on this exact string match, so changing how the message is
			// derived also changes when the link appears.
			keyInvalid = UIMsg.AddonException_invalidKey.equals(msg);

			// If "The specified" is absent, startIx becomes 0. The search for the line end then
			// starts from index -1, which String.indexOf treats as 0.
			int startIx = msg.indexOf("The specified");
			int endIx = msg.indexOf("\n", startIx);
			startIx = startIx == -1 ? 0 : startIx;
			endIx = endIx == -1 ? msg.length() : endIx;

			makeMessageBold(startIx, endIx);
		}
		// The upgrade offer shows only with the invalid-key message.
		showUpgradeV1Link(keyInvalid);

		// Mark the fields that still need valid input.
		String name = info.paramValueAsString(AddonInfo.Param.NAME);
		boolean nameOk = name.length() >= 2;
		txtName.setBackground(nameOk ? clrOptional : clrRequired);

		String email = info.paramValueAsString(AddonInfo.Param.EMAIL);
		boolean emailOk = REGEX_EMAIL.matcher(email).matches();
		txtEmail.setBackground(emailOk ? clrOptional : clrRequired);

		// Activate the OK button only if all active fields are valid.
		boolean canSend = getSendInfo();
		// OK needs all four conditions: a usable add-on, a name of at least 2 characters, an email
		// that matches REGEX_EMAIL, and sending turned on. Clearing "Can email me" therefore keeps
		// OK disabled.
		enableOK(addonOk && nameOk && emailOk && canSend);

		return addonOk;
	}
}
