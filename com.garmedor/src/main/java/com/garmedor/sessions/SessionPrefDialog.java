/*
 * Opens a workbench preference dialog as a sheet, limited to the given page ids. It holds an
 * IDiffDoc that its pages can fetch through diffDoc(). createDialogOn sets the preference store,
 * creates the shell, narrows the pages and expands the page tree, in that order. Only the dialog's
 * location is saved, in a section of the plugin's dialog settings.
 */
package com.garmedor.sessions;

import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.UIMsg;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.FilteredPreferenceDialog;

public class SessionPrefDialog extends FilteredPreferenceDialog {

	private static final String DIALOG_SETTINGS_SECTION = "SessionPreferenceDialogSettings";//$NON-NLS-1$

	private IDiffDoc dDoc;

	public static final SessionPrefDialog createDialogOn(
			Shell parentShell, String[] pageIds, String title,
			IPreferenceStore preferenceStore, IDiffDoc doc) {

		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();

		SessionPrefDialog dialog = new SessionPrefDialog(parentShell, manager, doc);

		dialog.setPreferenceStore(preferenceStore);
		// The shell must exist before showOnly, because the override reads and restores the shell
		// title.
		dialog.create();
		dialog.showOnly(pageIds);
		dialog.getTreeViewer().expandAll();

		return dialog;
	}

	public SessionPrefDialog(Shell parentShell,
			PreferenceManager preferenceManager, IDiffDoc doc) {
		super(parentShell, preferenceManager);
		// SWT.SHEET is added here and again in open().
		setShellStyle(getShellStyle() | SWT.SHEET);

		dDoc = doc;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		newShell.setText(UIMsg.SessionPrefDlg_shellText);
	}

	public IDiffDoc diffDoc() {
		return dDoc;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// The bounds are kept in a dedicated section of the plugin's dialog settings
		IDialogSettings settings = GarmeDorPlugin.getDefault()
				.getDialogSettings();
		// The section is created on first use, so later calls reuse the same stored location.
		IDialogSettings section = settings.getSection(DIALOG_SETTINGS_SECTION);
		if (section == null) {
			section = settings.addNewSection(DIALOG_SETTINGS_SECTION);
		}

		return section;
	}

	@Override
	protected int getDialogBoundsStrategy() {
		// Only the dialog location is persisted.
		return DIALOG_PERSISTLOCATION;
	}

	@Override
	public int open() {
		// Adds SWT.SHEET to the style on every call; this only takes effect if the shell does not exist yet.
		setShellStyle(getShellStyle() | SWT.SHEET);
		return super.open();
	}

	@Override
	public void showOnly(String[] nodeIds) {
		Shell shell = getShell();
		// The title is saved so that any title change made by super.showOnly is undone.
		String savedTitle = shell.getText();

		try {
			super.showOnly(nodeIds);
		} finally {
			// Runs in finally, so the title is restored even if super.showOnly throws.
			shell.setText(savedTitle);
		}
	}
}
