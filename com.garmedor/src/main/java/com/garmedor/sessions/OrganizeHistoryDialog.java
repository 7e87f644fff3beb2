/*
 * Dialog that hosts a HistoryView and a custom button bar of Rename, Delete, Delete All, a
 * stretching spacer and Close. Buttons are made by createButtonEx, which stores each one in a map
 * under its enum id. getButton reads from that map, and buttonPressed dispatches on the same id.
 * Each selection change in the view re-runs updateButtons to set which buttons are enabled. A
 * global preference decides whether the view starts on files or folders.
 */
package com.garmedor.sessions;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.internal.ContextId;
import com.garmedor.internal.ui.HistoryDeleteAll;
import com.garmedor.internal.ui.HistoryView;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TrayDialogEx;
import com.norvabex.io.FileType;

import java.util.HashMap;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class OrganizeHistoryDialog extends TrayDialogEx
{
	/**
	 * Each constant pairs the id stored in its button's data with its label, and buttonPressed and
	 * getButton look buttons up by this id.
	 */
	public enum Buttons {
		CLOSE (13,                           IDialogConstants.CLOSE_LABEL),
		DELETE (IDialogConstants.CLIENT_ID+2, UIMsg.OrganizeHistoryDlg_btnDelete),
		DELETE_ALL (IDialogConstants.CLIENT_ID+3, UIMsg.OrganizeHistoryDlg_btnDeleteAll),
		RENAME (IDialogConstants.CLIENT_ID+5, UIMsg.OrganizeHistoryDlg_btnRename);
		private int id;
		public final String label;
		Buttons (int id, String label) {
			this.id = id;
			this.label = label;
		}
	}

	/**
	 * Empty until the button bar is built, so getButton returns null before then, and
	 * updateButtons checks for that.
	 */
	private HashMap<Integer, Button> buttons = new HashMap<>();
	private HistoryView historyView;
	/**
	 * Registered on the history view in createDialogArea, so every selection change refreshes
	 * button enablement.
	 */
	private ISelectionChangedListener onSelect = new ISelectionChangedListener() {
		public void selectionChanged (SelectionChangedEvent e) {
			updateButtons();
		}
	};
	private FileType type;

	public OrganizeHistoryDialog (Shell shell) {
		super (shell);
		// True starts the view on FILE sessions and false on FOLDER sessions; the type is passed
		// to HistoryView in createDialogArea.
		boolean startWithFiles = PrefUtil.getGlobalPrefs().getBoolean (PrefKey.C_ORGANIZE_FILE_SESSIONS.toString());
		type = startWithFiles ? FileType.FILE : FileType.FOLDER;
	}

	@Override  // org.eclipse.jface.dialogs.Dialog
	protected void buttonPressed (int buttonId) {
		// The return code is set for every button, including the ones that leave the dialog open.
		setReturnCode (buttonId);
		if (buttonId == Buttons.RENAME.id)
			historyView.editSelectedTreeItem();
		else if (buttonId == Buttons.DELETE.id)
			historyView.deleteSelectedSessions();
		else if (buttonId == Buttons.DELETE_ALL.id)
			deleteAllListed();
		else if (buttonId == Buttons.CLOSE.id)
			close();
	}

	@Override  // org.eclipse.jface.window.Window
	protected void configureShell (Shell newShell) {
		super.configureShell (newShell);
		UiUtil.setHelpContextId (newShell, ContextId.COMPARISON_SUMMARY_DIALOG);
	}

	@Override  // org.eclipse.jface.dialogs.Dialog
	protected Control createButtonBar (Composite parent) {
		Composite composite = new Composite (parent, SWT.NONE);
		// create a layout with spacing and margins appropriate for the font size.
		GridLayout layout = new GridLayout();
		// Starts at zero, and each createButtonEx call and the spacer add one column, so all the
		// buttons share a single row.
		layout.numColumns = 0; // this is incremented by createButtonEx
		layout.marginHeight = convertVerticalDLUsToPixels (IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels (IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels (IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels (IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout (layout);
		composite.setLayoutData (new GridData (GridData.FILL_HORIZONTAL));
		if (isHelpAvailable())
			createHelpControl (composite);
		// Dialog builds the dialog area before the button bar, so historyView already exists when
		// this call ends with updateButtons.
		createButtonsForButtonBar (composite);
		return composite;
	}

	private Button createButtonEx (Composite parent, int id, String label, boolean defaultButton, int style) {
		((GridLayout) parent.getLayout()).numColumns ++;
		Button button = new Button (parent, style);
		button.setText (label);
		button.setFont (JFaceResources.getDialogFont());
		// The id kept in the widget data lets one shared listener route any click back to
		// buttonPressed.
		button.setData (id);
		button.addSelectionListener (new SelectionAdapter() {
			@Override
			public void widgetSelected (SelectionEvent e) {
				buttonPressed ((Integer) e.widget.getData());
			}
		});

		buttons.put (id, button);
		setButtonLayoutData (button);
		if (defaultButton)
			parent.getShell().setDefaultButton (button);
		return button;
	}

	@Override  // org.eclipse.jface.dialogs.Dialog
	protected void createButtonsForButtonBar (Composite parent) {
		createButtonEx (parent, Buttons.RENAME.id, Buttons.RENAME.label, false, SWT.PUSH);
		createButtonEx (parent, Buttons.DELETE.id, Buttons.DELETE.label, false, SWT.PUSH);
		createButtonEx (parent, Buttons.DELETE_ALL.id, Buttons.DELETE_ALL.label, false, SWT.PUSH);

		// Stretcher between DELETE_ALL and CLOSE.
		Label spacerLabel = new Label (parent, SWT.NONE);
		// Grabs the spare horizontal space, which pushes Close to the far edge of the bar.
		spacerLabel.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
		((GridLayout)parent.getLayout()).numColumns ++;

		// Close is the shell's default button, so Return activates it unless a focused control
		// consumes the key.
		createButtonEx (parent, Buttons.CLOSE.id, Buttons.CLOSE.label, true, SWT.PUSH);
		updateButtons();
	}

	@Override  // org.eclipse.jface.dialogs.Dialog
	protected Control createDialogArea (Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea (parent);
		getShell().setText (UIMsg.OrganizeHistoryDlg_title);
		applyDialogFont (dialogArea);

		historyView = new HistoryView (dialogArea, SWT.NONE, type, true);
		historyView.addSelectionChangedListener (onSelect);
		historyView.setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, true));
		attachWebHelp (dialogArea, UiUtil.HelpContext.DIALOG, "comparison-history");
		return dialogArea;
	}

	@Override
	public void create() {
		super.create();
		// Deferred so the search field gets focus after creation finishes, and skipped if the view
		// was disposed before the runnable runs.
		getShell().getDisplay().asyncExec (() -> {
			if (historyView != null && !historyView.isDisposed())
				historyView.focusSearch();
		});
	}

	@Override  // org.eclipse.jface.dialogs.Dialog
	protected Button getButton (int id) {
		// These buttons come from createButtonEx rather than Dialog.createButton, so only this map
		// holds them; an unknown id yields null.
		return buttons.get (id);
	}

	@Override  // org.eclipse.jface.window.Window
	protected int getShellStyle() {
		// Adds resizing and sheet presentation to the inherited style.
		return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
	}

	@Override  // org.eclipse.jface.dialogs.Dialog
	protected void setButtonLayoutData (Button button) {
		GridData data = new GridData (GridData.HORIZONTAL_ALIGN_FILL);
		int widthHint = convertHorizontalDLUsToPixels (IDialogConstants.BUTTON_WIDTH);
		Point minSize = button.computeSize (SWT.DEFAULT, SWT.DEFAULT, true);
		// At least the standard button width, or wider if the label needs it; for example, a
		// 75-pixel hint and a label needing 90 pixels give 90.
		data.widthHint = Math.max (widthHint, minSize.x);
		button.setLayoutData(data);
	}

	private void deleteAllListed() {
		// The sessions listed before the prompt are the ones deleted.
		Set<IDeltaDoc> docs = historyView.getListedSessions();
		// Nothing is listed, so no prompt is shown and nothing is deleted.
		if (docs.isEmpty())
			return;

		// Count the number of favorite comparisons in docs.
		int favorites = 0;
		for (IDeltaDoc doc : docs) {
			if (doc.isFavorite())
				favorites ++;
		}

		// The prompt is built from the shown type, the total count, the number of favorites and
		// the current search text.
		String prompt = HistoryDeleteAll.prompt (historyView.getShownType(), docs.size(), favorites,
			historyView.getSearchText());
		int retVal = UiUtil.showConfirmActionPrompt (getShell(), prompt, HistoryDeleteAll.buttonLabels (IDialogConstants.CANCEL_LABEL), 1);
		if (HistoryDeleteAll.isConfirmed (retVal)) {
			// We already copied list, before prompting to the 'docs' variable.
			historyView.deleteSessions (docs);
		}
	}

	private void updateButtons() {
		// Buttons not created yet.
		if (getButton (Buttons.RENAME.id) == null)
			return;

		IStructuredSelection selection = historyView.getStructuredSelection();
		// Rename needs exactly one selected element that is an IDeltaDoc; two sessions, or one
		// non-session node, disables it.
		boolean enableRename = selection.size() == 1 && selection.getFirstElement() instanceof IDeltaDoc;
		getButton (Buttons.RENAME.id).setEnabled (enableRename);
		// Delete follows getSelectedSessions rather than the raw selection size.
		getButton (Buttons.DELETE.id).setEnabled (historyView.getSelectedSessions().size() > 0);
		// Enabled whenever any session is listed, which matches the early return in
		// deleteAllListed.
		getButton (Buttons.DELETE_ALL.id).setEnabled (!historyView.getListedSessions().isEmpty());
	}
}
