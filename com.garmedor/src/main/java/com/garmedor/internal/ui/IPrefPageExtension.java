/*
 * Contract for building an SWT control under a parent, which is later passed back for resetting or
 * applying.
 */
package com.garmedor.internal.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IPrefPageExtension {
    Control createControl(Composite parent);

    void performDefaults(Control contents);

    boolean performOk(Control contents);

    String getId();
}
