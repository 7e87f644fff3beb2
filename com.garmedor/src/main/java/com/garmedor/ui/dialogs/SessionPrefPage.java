/*
 * Preference page that hides its Apply button. When hosted in a SessionPrefDialog, it edits that
 * dialog's preference store; otherwise it uses the global store passed in, or the inherited store
 * if that is null.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.sessions.SessionPrefDialog;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class SessionPrefPage extends AlertPrefPage {

    private final IPreferenceStore globalPrefs;
    /**
     * The constructor always sets this to false, so every instance hides Apply.
     */
    private boolean applyButton = true;

    public SessionPrefPage(IPreferenceStore globalPrefs) {
        this.globalPrefs = globalPrefs;
        noApplyButton();
    }

    private void noApplyButton() {
        applyButton = false;
    }

    /**
     * JFace always adds Apply beside Restore Defaults; a page without it hides it here.
     */
    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        Button apply = getApplyButton();
        if (!applyButton && apply != null) {
            // Setting exclude as well as hiding the button lets the grid layout reclaim its space;
            // the cast expects GridData layout data.
            apply.setVisible(false);
            ((GridData) apply.getLayoutData()).exclude = true;
        }
    }

    @Override
    protected IPreferenceStore doGetPreferenceStore() {
        if (sessionMode()) {
            // A session dialog without a store of its own falls through to the global choice
            // below.
            IPreferenceStore prefs = getContainer().getPreferenceStore();
            if (prefs != null) {
                return prefs;
            }
        }
        return globalPrefs != null ? globalPrefs : super.doGetPreferenceStore();
    }

    protected boolean sessionMode() {
        return getContainer() instanceof SessionPrefDialog;
    }
}
