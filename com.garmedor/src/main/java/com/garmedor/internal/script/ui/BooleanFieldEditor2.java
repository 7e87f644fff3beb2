/*
 * Boolean preference field editor that keeps the first checkbox it obtains and returns that same
 * button on every later lookup.
 */
package com.garmedor.internal.script.ui;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class BooleanFieldEditor2 extends BooleanFieldEditor {

    private Button fChangeControl;

    public BooleanFieldEditor2(final String name, 
    					       final String labelText, 
    					       final int style, 
    					       final Composite parent) {
    
        super(name, labelText, style, parent);
    }

    @Override
    public Button getChangeControl(final Composite parent) {

        // Only the first call creates the button through the superclass; later calls ignore their
        // parent argument and return the stored button.
        if (fChangeControl == null) {
            
            fChangeControl = super.getChangeControl(parent);
        }
        return fChangeControl;
    }

}
