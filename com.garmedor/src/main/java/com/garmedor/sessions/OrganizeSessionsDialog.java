/*
 * Dialog for renaming and deleting saved sessions shown in a SessionTree, with two radio buttons
 * that switch the tree between file and folder sessions. The chosen kind is read from a global
 * preference at construction and written back on each toggle, so the dialog reopens on the last
 * kind. Every button is made by createButtonEx, which stores it in a map keyed by id and routes
 * its selection to buttonPressed. updateButtons enables Rename and Delete from the tree selection
 * and sets the radios from the type field.
 */
package com.garmedor.sessions;

import com.garmedor.PrefHelper;
import com.garmedor.PrefKey;
import com.garmedor.internal.ContextId;
import com.garmedor.internal.ui.SessionTree;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.io.FileType;

import java.util.HashMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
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

public class OrganizeSessionsDialog extends TrayDialog {
	
	/**
	 * Each id must be distinct, because the button map is keyed by it and buttonPressed and
	 * setButtonLayoutData dispatch on it.
	 */
	public enum Buttons {
		CLOSE(13, IDialogConstants.CLOSE_LABEL),
		DELETE(1026, UIMsg.OrganizeSessionsDialog_Buttons_delete),
		FILES(1027, UIMsg.OrganizeSessionsDialog_Buttons_files),
		FOLDERS(1028, UIMsg.OrganizeSessionsDialog_Buttons_folders),
		RENAME(1029, UIMsg.OrganizeSessionsDialog_Buttons_rename);
		
		public final String label;
		
		private int id;
		
		private Buttons(int id, String label) {
			this.id = id;
			this.label = label;
		}
	}
	
	/**
	 * Own id-to-button map; getButton returns null for an id until createButtonEx has built that
	 * button.
	 */
	private HashMap<Integer, Button> buttons = new HashMap<Integer, Button>();
	
	private SessionTree sessionTree;
	
	/**
	 * Which kind of sessions the tree shows; kept in step with the preference and the radios.
	 */
	private FileType type;
	
	/**
	 * Preconditions:
	 * 
	 * This dialog assumes that the type of session
	 * files or folder, can only be changed from this dialog
	 */
	public OrganizeSessionsDialog(Shell shell) {
		super(shell);
		
		// A true preference value starts the tree on FILE sessions, and false starts it on FOLDER
		// sessions.
		boolean startWithFiles = PrefHelper.getGlobalPrefs().getBoolean(PrefKey.C_ORGANIZE_FILE_SESSIONS.toString());
		type = (startWithFiles ? FileType.FILE : FileType.FOLDER);
	}
	
	/**
	 * Every press sets the return code before acting. Both radio ids take one path that reads the
	 * Files selection instead of the pressed id, so the deselect event of one radio and the select
	 * event of the other give the same type.
	 */
	protected void buttonPressed(int buttonId) {
		setReturnCode(buttonId);
		if (buttonId == Buttons.RENAME.id) {
			sessionTree.editSelectedTreeItem();
		} else if (buttonId == Buttons.DELETE.id) {
			sessionTree.deleteSelectedSessions();
		} else if (buttonId == Buttons.CLOSE.id) {
			close();
		} else if (buttonId == Buttons.FILES.id || buttonId == Buttons.FOLDERS.id) {
			boolean organizeFiles = getButton(Buttons.FILES.id).getSelection();
			PrefHelper.getGlobalPrefs().setValue(PrefKey.C_ORGANIZE_FILE_SESSIONS.toString(), organizeFiles);
			type = (organizeFiles ? FileType.FILE : FileType.FOLDER);
			sessionTree.setType(type);
		}
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		setHelpAvailable(true);
		UiUtil.setHelpContextId(newShell, ContextId.COMPARISON_SUMMARY_DIALOG);
	}
	
	/**
	 * Lays out a single grid row: the help control if any, the two radios, a filler, then the push
	 * buttons. numColumns starts at 0 and grows as controls are added.
	 */
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 0;
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (isHelpAvailable()) {
			createHelpControl(composite);
		}
		
		// Force the creation of these buttons first, so if any others are 
		// added later they will be sequenced after these.
		createButtonEx(composite, Buttons.FILES.id, Buttons.FILES.label, false, SWT.RADIO);
		// Both radios share one parent, so SWT keeps them mutually exclusive.
		createButtonEx(composite, Buttons.FOLDERS.id, Buttons.FOLDERS.label, false, SWT.RADIO);
		
		Label filler = new Label(composite, SWT.NONE);
		filler.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The filler needs its own column because only createButtonEx bumps the count for buttons.
		layout.numColumns++;
		
		createButtonsForButtonBar(composite);
		return composite;
	}
	
	private Button createButtonEx(Composite parent, int id, String label, boolean defaultButton, int style) {
		// increment the number of columns in the buttonBar
		((GridLayout) parent.getLayout()).numColumns++;
		Button button = new Button(parent, style);
		button.setText(label);
		button.setFont(JFaceResources.getDialogFont());
		// The listener and setButtonLayoutData both read the id back from the widget data.
		button.setData(Integer.valueOf(id));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				buttonPressed(((Integer) event.widget.getData()).intValue());
			}
		});
		buttons.put(id, button);
		setButtonLayoutData(button);
		return button;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButtonEx(parent, Buttons.RENAME.id, Buttons.RENAME.label, false, SWT.PUSH);
		createButtonEx(parent, Buttons.DELETE.id, Buttons.DELETE.label, false, SWT.PUSH);
		// The spacer takes one column between Delete and Close.
		Label spacerLabel = new Label(parent, SWT.NONE);
		spacerLabel.setLayoutData(new GridData());
		GridLayout parentLayout = (GridLayout) parent.getLayout();
		parentLayout.numColumns++;
		createButtonEx(parent, Buttons.CLOSE.id, Buttons.CLOSE.label, true, SWT.PUSH);
		// Runs once all buttons exist; the tree is already built, since JFace creates the dialog
		// area before the button bar.
		updateButtons();
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		getShell().setText(UIMsg.OrganizeSessionsDialog_title);
		applyDialogFont(dialogArea);
		// The tree starts on the type read from the preference, and its selection changes drive
		// updateButtons.
		sessionTree = new SessionTree(dialogArea, SWT.NONE, type, true);
		sessionTree.addSelectionChangedListener(selectionListener);
		sessionTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return dialogArea;
	}
	
	protected Button getButton(int id) {
		return buttons.get(id);
	}
	
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
	};
	
	protected void setButtonLayoutData(Button button) {
		int id = (Integer) button.getData();
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		
		// Radios get the smaller of 61 DLUs and their natural width, and push buttons get the
		// larger. For example, with 61 DLUs at 90 px and a label needing 50 px, a radio gets 50
		// and a push button 90.
		int widthHint = convertHorizontalDLUsToPixels(61);
		Point minSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		if (id == Buttons.FILES.id || id == Buttons.FOLDERS.id) {
			data.widthHint = Math.min(widthHint, minSize.x);
		} else {
			data.widthHint = Math.max(widthHint, minSize.x);
		}
		button.setLayoutData(data);
	}
	
	// Multi Selection
	private ISelectionChangedListener selectionListener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			updateButtons();
		}
	};
	
	private void updateButtons() {
		
		// Wait until buttons are created
		if (getButton(Buttons.RENAME.id) == null) return;
		
		IStructuredSelection selection = sessionTree.getStructuredSelection();
		// Rename needs exactly one selected item, and it must be a Session rather than another
		// tree node.
		boolean enableRename = (selection.size() == 1 && selection.getFirstElement() instanceof Session);
		getButton(Buttons.RENAME.id).setEnabled(enableRename);
		
		// Delete is enabled from getSelectedSessions, so a selection that holds no sessions leaves
		// it disabled.
		getButton(Buttons.DELETE.id).setEnabled(sessionTree.getSelectedSessions().size() > 0);
		
		boolean organizeFolders = (type == FileType.FILE);
		// The radios are set from the type field, so they match the preference on first show and
		// after each toggle.
		getButton(Buttons.FILES.id).setSelection(organizeFolders);
		getButton(Buttons.FOLDERS.id).setSelection(!organizeFolders);
	}
}
