/*
 * A reminder shown when the trial is over. Title, message, image, default button text and three
 * purchase URLs are set through setters before the dialog is opened. The three link buttons launch
 * their URL in the browser when it is non-empty and keep the dialog open. UNLOCK_NOW and
 * START_EXIT close the dialog with their own ID as the return code. The dialog area lays an
 * optional image beside the message in two columns, followed by a web help link.
 */
package com.garmedor.internal.ui.dialogs;

import com.garmedor.internal.ContextId;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TrayDialogEx;
import com.norvabex.StringUtil;
import com.norvabex.ui.swt.ImageCanvas;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog to be shown whilst the trial period of the program is over.
 */
public class TrialReminderDialog extends TrayDialogEx {
	public static final int BUY_NOW = IDialogConstants.CLIENT_ID + 1;
	/**
	 * These three IDs are the link buttons that buttonPressed handles without closing the dialog.
	 */
	public static final int GET_FREE = IDialogConstants.CLIENT_ID + 4;
	public static final int BUY_PRO = IDialogConstants.CLIENT_ID + 5;
	public static final int BUY_ORO = IDialogConstants.CLIENT_ID + 6;
	
	/**
	 * -1 equals SWT.DEFAULT, so the message label takes its preferred width.
	 */
	private static final int MESSAGE_WIDTH = -1;

	/** The button to start or exit the trial */
	public static final int START_EXIT = IDialogConstants.CLIENT_ID + 3;
	/** The unlock button */
	public static final int UNLOCK_NOW = IDialogConstants.CLIENT_ID + 2;
	
	/**
	 * Set through setURLs and read only when a link button is pressed. A null or empty URL makes
	 * that button do nothing.
	 */
	private String getFreeURL;
	private String buyProURL;
	private String buyOroURL;
	private String defaultButtonText;
	/**
	 * Owned by this dialog: created from imageDescriptor in createDialogArea and disposed together
	 * with the canvas that shows it.
	 */
	private Image image;
	private ImageDescriptor imageDescriptor;
	private String message;
	private String title;

	public TrialReminderDialog(Shell parentShell) {
		super(parentShell);
		// Not a help dialog - disable default help button
		setShellStyle(getShellStyle() & ~SWT.HELP);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		String url =
				(buttonId == GET_FREE) ? getFreeURL :
				(buttonId == BUY_PRO) ? buyProURL :
				(buttonId == BUY_ORO) ? buyOroURL :
					null;
		// The test is on the ID, not on the URL, so a link button without a URL still keeps the
		// dialog open instead of closing it.
		if (buttonId == GET_FREE || buttonId == BUY_PRO || buttonId == BUY_ORO) {
			if (!StringUtil.isEmpty(url)) {
				Program.launch(url);
			}
		}
		else {
			setReturnCode(buttonId);
			close();
		}
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The help context is attached only when the workbench is running, so the dialog also
		// works when shown without a workbench.
		if (PlatformUI.isWorkbenchRunning()) {
			UiUtil.setHelpContextId(newShell, ContextId.TRIAL_REMINDER_DIALOG);
		}
		newShell.setText(StringUtil.makeSafe(title));
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, GET_FREE, UIMsg.TrialReminderDlg_getFree, false);
		createButton(parent, BUY_PRO, UIMsg.TrialReminderDlg_buyPro, false);
		createButton(parent, BUY_ORO, UIMsg.TrialReminderDlg_buyOro, false);
		createButton(parent, UNLOCK_NOW, UIMsg.TrialReminderDlg_install, false);
		// Create a layout spacer
		GridData spacerLayoutData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		spacerLayoutData.heightHint = 0;
		spacerLayoutData.widthHint = 0;
		Canvas spacer = new Canvas(parent, SWT.NONE);
		spacer.setLayoutData(spacerLayoutData);
		GridLayout parentLayout = (GridLayout)parent.getLayout();
		parentLayout.makeColumnsEqualWidth = false;
		parentLayout.numColumns++;
		// Start/exit button
		Button defaultButton = createButton(parent, START_EXIT, defaultButtonText, true);
		defaultButton.setFocus();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite)super.createDialogArea(parent);
		GridLayout dialogAreaLayout = (GridLayout)dialogArea.getLayout();
		// Two columns place the image to the left of the message. Without an image, the message
		// starts in the first column.
		dialogAreaLayout.numColumns = 2;

		if (imageDescriptor != null) {
			image = imageDescriptor.createImage();
			if (image != null) {
				ImageCanvas productImageCanvas = new ImageCanvas(dialogArea, SWT.NONE);
				productImageCanvas.setImage(image);
				productImageCanvas.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
				// Releases the image when the canvas goes away. Clearing the field afterwards
				// prevents a second dispose.
				productImageCanvas.addListener(SWT.Dispose, new Listener() {
					public void handleEvent(Event event) {
						if (image != null) {
							image.dispose();
							image = null;
						}
					}
				});
			}
		}

		GridData messageLabelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		messageLabelLayoutData.widthHint = MESSAGE_WIDTH;
		Label messageLabel = new Label(dialogArea, SWT.NONE);
		messageLabel.setLayoutData(messageLabelLayoutData);
		messageLabel.setText(StringUtil.makeSafe(message));

		// Added after the message label, so with two columns the help link takes the next grid
		// cell.
		attachWebHelp(dialogArea, UiUtil.HelpContext.DIALOG, "trial-expiration-reminder");

		return dialogArea;
	}
	
	public void setURLs(String getFreeURL, String buyProURL, String buyOroURL) {
		this.getFreeURL = getFreeURL;
		this.buyProURL = buyProURL;
		this.buyOroURL = buyOroURL;
	}

	/**
	 * Sets the text of the default "OK" button.
	 * 
	 * @param text the button text
	 */
	public void setDefaultButtonText(String text) {
		this.defaultButtonText = text;
	}

	public void setImageDescriptor(ImageDescriptor imageDescriptor) {
		this.imageDescriptor = imageDescriptor;
	}

	/**
	 * Stored only. createDialogArea reads it when the contents are built, so set it before open().
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Stored for configureShell, which applies it as the shell text when the dialog opens. Calling
	 * it after open() has no visible effect.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

}
