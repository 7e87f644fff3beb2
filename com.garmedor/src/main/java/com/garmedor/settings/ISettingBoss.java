package com.garmedor.settings;

/**
 * The orchestration point for application and comparison-default settings.
 *
 * <p>Implementations own the canonical in-memory state ({@link #application()}
 * and {@link #defaultComparison()}) and notify {@link SettingsListener}s
 * whenever that state changes.
 */
public interface ISettingBoss {

    /** Current application-settings value object. */
    ApplicationSettings application();

    /** Current default comparison-settings value object. */
    DefaultComparisonSettings defaultComparison();

    /**
     * Build a fresh {@link ActiveComparisonSettings} seeded from the current
     * default comparison settings.
     */
    ActiveComparisonSettings createComparisonSettings();

    /** Persist current settings back to the {@code IPreferenceStore}. */
    void save();

    /**
     * Discard any in-memory state and re-read from the {@code IPreferenceStore}.
     * Notifies listeners if anything changed.
     */
    void reload();

    /**
     * Adding the same listener twice has no extra effect; null is ignored by the implementation.
     */
    void addListener(SettingsListener l);
    void removeListener(SettingsListener l);
}
