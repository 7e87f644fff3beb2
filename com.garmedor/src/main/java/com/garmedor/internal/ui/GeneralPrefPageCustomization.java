/*
 * Adds an automatic update check box to the workbench preference page. createControl() sets the
 * box from the preference store, performDefaults() resets it to the store's default, and
 * performOk() writes its state back. The control passed to the last two must be the Button that
 * createControl() returned.
 */
package com.garmedor.internal.ui;

import com.garmedor.PrefHelper;
import com.garmedor.PrefKey;
import com.garmedor.ui.UIMsg;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GeneralPrefPageCustomization implements IPrefPageCustomization {

	public Control createControl(Composite parent) {
		Button checkbox = new Button(parent, SWT.CHECK);
		checkbox.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		checkbox.setSelection(getPreferenceStore().getBoolean(
				PrefKey.C_AUTO_UPDATE_CHECK.toString()));
		checkbox.setText(UIMsg.GeneralPrefPageCustomization_autoUpdateCheck);
		return checkbox;
	}

	public String getId() {
		// The ID of the workbench preference page that receives this check box.
		return "org.eclipse.ui.preferencePages.Workbench";
	}

	private IPreferenceStore getPreferenceStore() {
		return PrefHelper.getPrefStore();
	}

	public void performDefaults(Control control) {
		((Button) control).setSelection(getPreferenceStore()
				.getDefaultBoolean(PrefKey.C_AUTO_UPDATE_CHECK.toString()));
	}

	public boolean performOk(Control control) {
		getPreferenceStore().setValue(PrefKey.C_AUTO_UPDATE_CHECK.toString(),
				((Button) control).getSelection());
		// Always returns true, so this customization never blocks the page's OK.
		return true;
	}
}
