package com.garmedor.settings;

/**
 * Listener contract for {@link ISettingBoss} events.
 *
 * <p>A SWT/JFace implementation of this interface can subscribe to the
 * boss to refresh widgets, file watchers, etc. The boss itself does not
 * know anything about widgets &mdash; it just notifies.
 */
public interface SettingsListener {

    /**
     * Called when an {@link ApplicationSettings} for the session has either been
     * loaded for the first time or has changed.
     */
    void applicationSettingsChanged(ApplicationSettings oldSettings, ApplicationSettings newSettings);

    /**
     * Called when the default comparison settings have either been loaded for
     * the first time or have changed.  Each comparison run gets a fresh
     * {@link ActiveComparisonSettings} seeded from these defaults.
     */
    void defaultComparisonSettingsChanged(DefaultComparisonSettings oldSettings, DefaultComparisonSettings newSettings);
}
