/*
 * Opens a preferences dialog that is filtered to a fixed list of page identifiers. The constructor
 * sets fixed action and command identifiers, and run builds the dialog through DefaultPrefDialog
 * and opens it.
 */
package com.garmedor.ui.actions;

import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.sessions.DefaultPrefDialog;
import com.garmedor.ui.UIMsg;

import org.eclipse.jface.action.IAction;

/**
 * An action that opens default GarmeDor preferences dialog.
 */
public class OpenDefaultPrefsAction extends ResourceAction {
	
	/**
	 * Each identifier is handed to the dialog's page filter, so only preference pages with these
	 * identifiers are shown.
	 */
	public static final String[] DEFAULT_PREF_PAGES = {
		"com.garmedor.text.AllPrefPage",
		"com.garmedor.text.AllRemotePrefPage",
		"com.garmedor.text.TextFiltersPrefPage",
		"com.garmedor.structure.FolderPrefPage",
		"com.garmedor.structure.FolderFiltersPrefPage",
	};
	
	//---------------------------------------------------------------------

	/**
	 * Constructor for the action.
	 */
	public OpenDefaultPrefsAction() {
		super(GarmeDorPlugin.getPluginId(), UIMsg.constructedKeyBundle(), "OpenDefaultPrefsAction.", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		
		/* Set fixed action and command identifiers. */
		setId("openDefaultPrefs"); //$NON-NLS-1$
		setActionDefinitionId("com.garmedor.ui.edit.openDefaultPrefs"); //$NON-NLS-1$
	}
	
	//---------------------------------------------------------------------
	
	@Override
	public void run() {
		// A null shell creates the dialog without a parent, and the unused focus page is also
		// null.
		DefaultPrefDialog dlgPrefs = DefaultPrefDialog.createDialogOn(null, null, DEFAULT_PREF_PAGES);
		dlgPrefs.getTreeViewer().expandAll();
		// DefaultPrefDialog.showOnly puts the shell title back after filtering, so the dialog
		// keeps its own title.
		dlgPrefs.showOnly(DEFAULT_PREF_PAGES);
		
		dlgPrefs.open();
	}
}
