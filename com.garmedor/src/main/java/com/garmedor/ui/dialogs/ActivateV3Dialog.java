package com.garmedor.ui.dialogs;

import com.garmedor.license.v3.V3Activation;
import com.garmedor.license.v3.V3ActivationClient;
import com.garmedor.license.v3.V3Credential;
import com.garmedor.license.v3.V3Licensing;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.function.IntUnaryOperator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * v3 license activation dialog.
 *
 * <p>The user pastes the activation <em>code</em> together with the license email.
 * On success the dialog shows the licence now in effect; on failure it reports
 * the reason.</p>
 *
 * <p>Activation runs off the SWT UI thread so the dialog never blocks on the
 * network; the outcome is marshalled back with {@link Display#asyncExec}.</p>
 */
public class ActivateV3Dialog extends TitleAreaDialog {

	private static final Logger LOG = LoggerFactory.getLogger(ActivateV3Dialog.class);

	/** Dialog content width, in characters. */
	private static final int WIDTH_CHARS = 48;

	/**
	 * When {@code true}, the dialog offers the {@code "I already have a key"} escape to the
	 * classic dialog.
	 */
	private final boolean offerExistingKey;

	private Text txtCode;
	private Text txtEmail;
	private Label lblCurrent;
	private Label lblCode;
	private Label lblStatus;
	private Link lnkExistingKey;

	private boolean busy;
	private boolean activated;
	private boolean existingKeyRequested;

	public ActivateV3Dialog(Shell parentShell) {
		this(parentShell, true);
	}

	public ActivateV3Dialog(Shell parentShell, boolean offerExistingKey) {
		super(parentShell);
		this.offerExistingKey = offerExistingKey;
	}

	/** @return whether activation succeeded. */
	public boolean activated() {
		return activated;
	}

	/** @return whether the user chose to fall back to the classic activation dialog. */
	public boolean existingKeyRequested() {
		return existingKeyRequested;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(UIMsg.ActivateV3Dlg_title);
	}

	@Override
	protected Point getInitialSize() {
		// The width starts at WIDTH_CHARS and may grow only to let the title message wrap onto
		// fewer lines, capped at the default size's width.
		Point base = super.getInitialSize();
		int width = convertWidthInCharsToPixels(WIDTH_CHARS);
		// Widen only as far as the wrapped message needs, never beyond the natural width.
		width = Math.min(base.x, Math.max(width, widthShowingMessage(width)));
		return new Point(width, getShell().computeSize(width, SWT.DEFAULT, true).y);
	}

	/**
	 * Narrowest width at which the wrapped message fits its current height, probed against the
	 * real layout engine.
	 */
	private int widthShowingMessage(int width) {
		Shell shell = getShell();
		Text message = messageText(shell);
		if (message == null) {
			return width;
		}
		// The shell must be sized and laid out first so the message's actual size reflects this
		// width.
		shell.setSize(width, shell.computeSize(width, SWT.DEFAULT, true).y);
		shell.layout(true, true);
		// Client width of the message text: its outer width minus trim, the width the wrapped text
		// really has.
		int wraps = message.getSize().x - message.computeTrim(0, 0, 0, 0).width;
		int fit = narrowestFit(wraps, message.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
				message.getSize().y, w -> message.computeSize(w, SWT.DEFAULT).y);
		// Moving the message from its wrap width to the fit width moves the shell by the same
		// amount; e.g. 400 + 460 - 380 = 480.
		return width + fit - wraps;
	}

	/** The dialog's read-only message text, for sizing. */
	private Text messageText(Composite parent) {
		// With no message, or none found among read-only Text children, sizing falls back to the
		// plain width.
		String text = getMessage();
		if (text == null || text.isBlank()) {
			return null;
		}
		for (Control child : parent.getChildren()) {
			if (child instanceof Text && (child.getStyle() & SWT.READ_ONLY) != 0
					&& text.trim().equals(((Text) child).getText().trim())) {
				return (Text) child;
			}
			if (child instanceof Composite) {
				Text found = messageText((Composite) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Binary search for the narrowest width in {@code (from, widest]} at which the content fits
	 * {@code room}, assuming {@code heightAt} does not increase once a width fits. Returns
	 * {@code from} when it already fits or there is no room to widen.
	 */
	static int narrowestFit(int from, int widest, int room, IntUnaryOperator heightAt) {
		// With e.g. from=300 and widest=500, the loop keeps 300 failing and 500 fitting, halving
		// the gap until they are adjacent; widest is assumed to fit.
		if (from >= widest || heightAt.applyAsInt(from) <= room) {
			return from;
		}
		int tooNarrow = from;
		int fits = widest;
		while (fits - tooNarrow > 1) {
			// Unsigned shift avoids int overflow on the sum.
			int middle = (tooNarrow + fits) >>> 1;
			if (heightAt.applyAsInt(middle) <= room) {
				fits = middle;
			} else {
				tooNarrow = middle;
			}
		}
		return fits;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(UIMsg.ActivateV3Dlg_title);
		setMessage(V3Licensing.available() ? UIMsg.ActivateV3Dlg_msg : UIMsg.ActivateV3Dlg_notAvailable);

		Composite body = new Composite(area, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginTop = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		body.setLayout(layout);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Eight characters narrower than the dialog width, leaving room for margins.
		int hint = convertWidthInCharsToPixels(WIDTH_CHARS - 8);

		// Present state, when a credential is already pinned. Hidden otherwise.
		lblCurrent = new Label(body, SWT.WRAP);
		lblCurrent.setLayoutData(fill(hint, 0));

		lblCode = new Label(body, SWT.NONE);
		lblCode.setText(UIMsg.ActivateV3Dlg_code);
		lblCode.setLayoutData(new GridData());
		// Must run after lblCode has layout data, because showCurrent sets its vertical indent.
		showCurrent();
		txtCode = new Text(body, SWT.BORDER | SWT.SINGLE);
		txtCode.setLayoutData(fill(hint, 0));
		txtCode.setMessage("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX");

		new Label(body, SWT.NONE).setText(UIMsg.ActivateV3Dlg_email);
		txtEmail = new Text(body, SWT.BORDER | SWT.SINGLE);
		txtEmail.setLayoutData(fill(hint, 0));

		Label note = new Label(body, SWT.WRAP);
		note.setText(UIMsg.ActivateV3Dlg_note);
		note.setLayoutData(fill(hint, convertVerticalDLUsToPixels(4)));

		// Hidden until there is a status to report.
		lblStatus = new Label(body, SWT.WRAP);
		GridData statusData = fill(hint, convertVerticalDLUsToPixels(4));
		// Excluded from layout as well as hidden so the empty label takes no space.
		statusData.exclude = true;
		lblStatus.setLayoutData(statusData);
		lblStatus.setVisible(false);

		if (offerExistingKey) {
			lnkExistingKey = new Link(body, SWT.NONE);
			lnkExistingKey.setText(UIMsg.ActivateV3Dlg_existingKey);
			lnkExistingKey.setLayoutData(fill(hint, convertVerticalDLUsToPixels(8)));
			lnkExistingKey.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The link is ignored while an activation is running or after one succeeded.
					if (busy || activated) {
						return;
					}
					existingKeyRequested = true;
					// The caller reads existingKeyRequested to tell this cancel from a plain one.
					setReturnCode(IDialogConstants.CANCEL_ID);
					close();
				}
			});
		}

		txtCode.addModifyListener(e -> updateButtons());
		txtEmail.addModifyListener(e -> updateButtons());

		txtCode.setEnabled(V3Licensing.available());
		txtEmail.setEnabled(V3Licensing.available());
		return area;
	}

	/** Shows the licence already in effect, if any, and whether it has been revoked. */
	private void showCurrent() {
		String text = currentLicence();
		boolean show = text != null;
		lblCurrent.setText(show ? text : "");
		GridData data = (GridData) lblCurrent.getLayoutData();
		data.exclude = !show;
		lblCurrent.setVisible(show);
		((GridData) lblCode.getLayoutData()).verticalIndent = show ? convertVerticalDLUsToPixels(6) : 0;
	}

	/** The current-licence summary, or {@code null} when no credential is pinned. */
	static String currentLicence() {
		// A revoked credential still counts as pinned and is shown as deactivated.
		return currentLicence(V3Licensing.current(), V3Licensing.email(), V3Licensing.revoked() != null);
	}

	/** Format the current-licence summary for a credential not known to be revoked. */
	static String currentLicence(V3Credential.Claims v3, String email) {
		return currentLicence(v3, email, false);
	}

	/** Format the current-licence summary; a revoked credential is reported as deactivated. */
	static String currentLicence(V3Credential.Claims v3, String email, boolean revoked) {
		if (v3 == null) {
			return null;
		}
		if (revoked) {
			return NLS.bind(UIMsg.ActivateV3Dlg_currentDeactivated, v3.edition,
					Long.toString(v3.licenseId));
		}
		// A missing or empty email selects the summary without an address.
		return email != null && !email.isEmpty()
				? NLS.bind(UIMsg.ActivateV3Dlg_current, v3.edition, email)
				: NLS.bind(UIMsg.ActivateV3Dlg_currentNoEmail, v3.edition);
	}

	private static GridData fill(int widthHint, int verticalIndent) {
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = widthHint;
		data.verticalIndent = verticalIndent;
		return data;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, UIMsg.ActivateV3Dlg_activate, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		updateButtons();
	}

	private void updateButtons() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(!busy && V3Licensing.available()
					&& !txtCode.getText().trim().isEmpty()
					&& txtEmail.getText().trim().contains("@"));
		}
	}

	/** Set the wrapped readout, showing it and resizing the dialog to fit; blank hides it. */
	private void showStatus(String text, boolean error) {
		boolean show = text != null && !text.isEmpty();
		lblStatus.setText(show ? text : "");
		lblStatus.setForeground(error ? JFaceColors.getErrorText(lblStatus.getDisplay()) : null);
		((GridData) lblStatus.getLayoutData()).exclude = !show;
		lblStatus.setVisible(show);
		// Grow the shell to the height the wrapped text needs at its current width before laying out.
		Shell shell = getShell();
		Point size = shell.getSize();
		int needed = shell.computeSize(size.x, SWT.DEFAULT, true).y;
		if (needed > size.y) {
			shell.setSize(size.x, needed);
		}
		shell.layout(true, true);
	}

	@Override
	protected void okPressed() {
		// After success the OK button reads "Close", so pressing it again just closes.
		if (activated) {
			super.okPressed(); // "Close" after a successful activation
			return;
		}
		String code = txtCode.getText();
		String email = txtEmail.getText();
		// Input that is plainly not a code is rejected locally with no network call.
		V3ActivationClient.Kind notACode = V3Activation.notACode(code);
		if (notACode != null) {
			showStatus(messageFor(notACode, offerExistingKey), true);
			return;
		}
		Display display = getShell().getDisplay();
		// Set before the worker starts so updateButtons disables OK and prevents a second
		// concurrent activation.
		busy = true;
		updateButtons();
		showStatus(UIMsg.ActivateV3Dlg_working, false);

		Thread worker = new Thread(() -> {
			V3Activation.ActivationResult result;
			try {
				result = V3Licensing.activate(code, email);
			} catch (Exception ex) {
				LOG.error("[license] v3 activation failed: " + ex.getClass().getName());
				// Any exception becomes a null result, which messageFor reports as unavailable.
				result = null;
			}
			V3Activation.ActivationResult outcome = result;
			// Widgets may be touched only on the UI thread; code and email were read earlier for
			// the same reason.
			display.asyncExec(() -> showOutcome(outcome));
		}, "GarmeDor-v3-activation");
		// Daemon, so a hung network call cannot keep the JVM alive at exit.
		worker.setDaemon(true);
		worker.start();
	}

	/** Report the outcome on the UI thread; keep the dialog open so the user can retry or close. */
	private void showOutcome(V3Activation.ActivationResult result) {
		// The dialog may have closed while the worker ran; the outcome is then dropped.
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}
		busy = false;
		// Success means claims are present; otherwise the result goes through messageFor.
		if (result != null && result.claims != null) {
			activated = true;
			showCurrent();
			showStatus(NLS.bind(result.keptPaid ? UIMsg.ActivateV3Dlg_keptPaid
					: UIMsg.ActivateV3Dlg_activated, result.claims.edition), false);
			txtCode.setEnabled(false);
			txtEmail.setEnabled(false);
			if (lnkExistingKey != null) {
				lnkExistingKey.setEnabled(false);
			}
			getButton(IDialogConstants.OK_ID).setText(IDialogConstants.CLOSE_LABEL);
			getButton(IDialogConstants.OK_ID).setEnabled(true);
			// Cancel is disabled after success; the renamed OK is the only way out.
			getButton(IDialogConstants.CANCEL_ID).setEnabled(false);
		} else {
			showStatus(messageFor(result, offerExistingKey), true);
			updateButtons();
		}
	}

	/** The reason for a failed activation, in plain words. */
	static String messageFor(V3Activation.ActivationResult result, boolean offerExistingKey) {
		// A null result, from a thrown exception, and an unverifiable one show the same message.
		if (result == null || result.unverifiable) {
			return UIMsg.ActivateV3Dlg_errUnavailable;
		}
		// A platform mismatch takes precedence over the kind.
		if (result.otherPlatform != null) {
			return NLS.bind(UIMsg.ActivateV3Dlg_errOtherPlatform, platformName(result.otherPlatform),
					platformName(V3Credential.runningPlatform()));
		}
		return messageFor(result.kind, offerExistingKey);
	}

	/** The readout for a server outcome, by kind. */
	static String messageFor(V3ActivationClient.Kind kind, boolean offerExistingKey) {
		switch (kind) {
			case MALFORMED_CODE:
				return UIMsg.ActivateV3Dlg_errMalformed;
			case INVALID_CODE:
				return UIMsg.ActivateV3Dlg_errInvalid;
			case INVALID_REQUEST:
				return UIMsg.ActivateV3Dlg_errRequest;
			case CLASSIC_KEY:
				return offerExistingKey
						? UIMsg.ActivateV3Dlg_errClassicKey : UIMsg.ActivateV3Dlg_errClassicKeyBack;
			case EMAIL_AS_CODE:
				return UIMsg.ActivateV3Dlg_errEmailAsCode;
			case ACTIVATION_LIMIT_REACHED:
				return UIMsg.ActivateV3Dlg_errLimit;
			case RATE_LIMITED:
				return UIMsg.ActivateV3Dlg_errRateLimited;
			case NETWORK:
				return UIMsg.ActivateV3Dlg_errNetwork;
			default:
				return UIMsg.ActivateV3Dlg_errUnavailable;
		}
	}

	/** Display name for a credential's platform name. */
	private static String platformName(String platform) {
		return "Mac".equals(platform) ? "macOS" : platform;
	}
}
