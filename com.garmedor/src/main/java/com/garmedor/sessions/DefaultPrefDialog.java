package com.garmedor.sessions;

import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.PrefDialogThemer;

import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.FilteredPreferenceDialog;

/**
 * A preferences dialog on default preference values.
 */
@SuppressWarnings("restriction")
public class DefaultPrefDialog extends FilteredPreferenceDialog {
	
	/**
	 * Creates a default preference dialog on the given preference pages.
	 * @param shell  the parent shell
	 * @param focusPageId  the identifier of a preference page; not used
	 * @param pageIds  the identifiers of the preference pages to show in the dialog
	 * @return the default preference dialog
	 */
	public static final DefaultPrefDialog createDialogOn(Shell shell, String focusPageId, String[] pageIds) {
		
		// Pages come from the workbench-wide manager; showOnly then narrows the tree to the given
		// identifiers.
		PreferenceManager prefManager = PlatformUI.getWorkbench().getPreferenceManager();
		DefaultPrefDialog dlgPrefs = new DefaultPrefDialog(shell, prefManager);
		
		// The dialog must be created before filtering, since showOnly and the tree viewer need the
		// shell and its controls to exist.
		dlgPrefs.create();
		dlgPrefs.showOnly(pageIds);
		dlgPrefs.getTreeViewer().expandAll();

		// Themed after filtering and expansion so the styling covers the final set of visible tree
		// items.
		PrefDialogThemer.apply(dlgPrefs);
		
		return dlgPrefs;
	}
	
	//---------------------------------------------------------------------

	/**
	 * Creates a default preference dialog.
	 */
	public DefaultPrefDialog(Shell parentShell, PreferenceManager manager) {
		super(parentShell, manager);
	}
	
	//---------------------------------------------------------------------

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		/* set title. */
		newShell.setText(UIMsg.DefaultPrefDlg_shellText);
	}

	@Override
	public void showOnly(String[] filteredIds) {
		/* The "showOnly" function changes shell text, but it should remain what we set. */
		Shell shell = getShell();
		// Saved first and restored in finally, so the title set in configureShell survives even if
		// filtering throws.
		String shellText = shell.getText();
		
		try {
			super.showOnly(filteredIds);
		}
		finally {
			shell.setText(shellText);
		}
	}
}
