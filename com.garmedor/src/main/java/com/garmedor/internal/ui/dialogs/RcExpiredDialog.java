/*
 * A modal notice that the release candidate has expired, offering two buttons. "Visit Download
 * Page" opens DOWNLOAD_URL in the system browser and leaves the dialog open. "Exit" closes the
 * dialog with EXIT as the return code. The title is applied when the shell is configured, and the
 * wrapped message is built in createDialogArea.
 */
package com.garmedor.internal.ui.dialogs;

import com.garmedor.ui.dialogs.TrayDialogEx;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog shown when the GarmeDor v3 Release Candidate has expired.
 */
public class RcExpiredDialog extends TrayDialogEx
{
	// Custom button IDs
	public static final int VISIT_DOWNLOAD_PAGE = IDialogConstants.CLIENT_ID + 1;
	/**
	 * buttonPressed closes the dialog with this ID as the return code, so callers can compare the
	 * value returned by open() against it.
	 */
	public static final int EXIT = IDialogConstants.CLIENT_ID + 2;

	static final String DOWNLOAD_URL = "https://www.product-site.example/download";

	private static final String TITLE = "GarmeDor v3 Release Candidate Expired";

	static final String MESSAGE =
		"GarmeDor v3 Release Candidate has expired.\n\n" +
		"Please download the final GarmeDor v3 release " +
		"and obtain an updated v3 license key.\n\n" +
		"Purchased in 2026? Claim your free upgrade.";

	/**
	 * RcExpiredDialog constructor.
	 * 
	 * @param parentShell  the parent shell, or null to create a top-level shell
	 */
	public RcExpiredDialog(Shell parentShell)
	{
		super(parentShell);
		// Not a help dialog - disable the default help button
		setShellStyle(getShellStyle() & ~SWT.HELP);
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(TITLE);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, VISIT_DOWNLOAD_PAGE, "Visit Download Page", false);
		Button exitButton = createButton(parent, EXIT, "Exit", true);
		// Exit is created as the default button, and this call also gives it keyboard focus, so
		// Enter or Space acts on Exit rather than on the download button created first.
		exitButton.setFocus();
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		// Only the download button skips closing. Every other ID, EXIT included, becomes the
		// return code and closes the dialog.
		if (buttonId == VISIT_DOWNLOAD_PAGE) {
			// Keep the dialog open after launching the browser
			Program.launch(DOWNLOAD_URL);
		}
		else {
			setReturnCode(buttonId);
			close();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite dialogArea = (Composite)super.createDialogArea(parent);

		Label messageLabel = new Label(dialogArea, SWT.WRAP);
		GridData messageLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The width hint caps the label's preferred width, so SWT.WRAP breaks the message into
		// lines instead of stretching the dialog to one long line.
		messageLayoutData.widthHint = 420;
		messageLabel.setLayoutData(messageLayoutData);
		messageLabel.setText(MESSAGE);

		return dialogArea;
	}
}
