package com.garmedor.internal.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IPrefPageCustomization {

	/**
	 * The returned control is passed back to performDefaults and performOk.
	 */
	Control createControl(Composite parent);

	/**
	 * The ID of the {@link PreferencePage} to which we would like to contribute
	 * the customizations
	 */
	String getId();

	void performDefaults(Control control);

	boolean performOk(Control control);
}
