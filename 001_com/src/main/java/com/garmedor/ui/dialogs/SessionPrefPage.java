package com.garmedor.ui.dialogs;

import com.garmedor.sessions.SessionPrefDialog;

import org.eclipse.jface.preference.IPreferenceStore;

public abstract class SessionPrefPage extends AlertPrefPage {

    private final IPreferenceStore globalPrefs;

    /**
     * Pages are built without an Apply button.
     */
    public SessionPrefPage(IPreferenceStore globalPrefs) {
        this.globalPrefs = globalPrefs;
        noApplyButton();
    }

    /**
     * In a session dialog the container's store wins; otherwise the global store, then the default
     * lookup.
     */
    @Override
    protected IPreferenceStore doGetPreferenceStore() {
        if (sessionMode()) {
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
