package com.garmedor.settings;

import com.garmedor.PrefUtil;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Singleton implementation of {@link ISettingBoss}.
 * The {@code INSTANCE} enum provides the singleton, and a test-only entry
 * point allows the boss to be initialized with an in-memory preference store.
 *
 * <p>Reads/writes flow through {@link ApplicationSettingsMapper} and
 * {@link DefaultComparisonSettingsMapper}.
 */
public enum SettingBoss implements ISettingBoss {

    INSTANCE;

    private final AtomicBoolean loaded = new AtomicBoolean(false);

    private volatile ApplicationSettings applicationSettings;

    private volatile DefaultComparisonSettings defaultSettings;

    private final CopyOnWriteArrayList<SettingsListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Optional override for tests.  When non-null the boss reads/writes
     * against this store instead of the global preference stores.
     */
    private volatile IPreferenceStore overrideStore;

    @Override
    public ApplicationSettings application() {
        ensureLoaded();
        return applicationSettings;
    }

    @Override
    public com.garmedor.settings.DefaultComparisonSettings defaultComparison() {
        ensureLoaded();
        return defaultSettings;
    }

    @Override
    public com.garmedor.settings.ActiveComparisonSettings createComparisonSettings() {
        // Goes through defaultComparison() so the first call triggers loading before the defaults
        // are copied.
        return new com.garmedor.settings.ActiveComparisonSettings(defaultComparison());
    }

    @Override
    public synchronized void save() {
        // Nothing is written before the first load; otherwise null settings objects would be
        // passed to the mappers.
        if (!loaded.get())
            return;
        // Save targets PrefUtil.getPrefStore() while loads read PrefUtil.getGlobalPrefs(); the
        // override store, when set, is used for both.
        IPreferenceStore prefs = overrideStore != null ? overrideStore : PrefUtil.getPrefStore();
        ApplicationSettingsMapper.save(applicationSettings, prefs);
        DefaultComparisonSettingsMapper.save(defaultSettings, prefs);
    }

    @Override
    public synchronized void reload() {
        ApplicationSettings old = applicationSettings;
        DefaultComparisonSettings oldDefaults = defaultSettings;
        // Old references are captured first so listeners can receive both the previous and the
        // freshly loaded objects.
        doLoad(overrideStore != null ? overrideStore : PrefUtil.getGlobalPrefs());
        notifyListeners(old, oldDefaults);
    }

    @Override
    public void addListener(final SettingsListener l) {
        if (l != null)
            listeners.addIfAbsent(l);
    }

    @Override
    public void removeListener(final SettingsListener l) {
        listeners.remove(l);
    }

    private void ensureLoaded() {
        // Double-checked locking: the unsynchronized check keeps the common path lock-free, the
        // second check inside the lock stops two threads from loading twice.
        if (!loaded.get()) {
            synchronized (this) {
                if (!loaded.get()) {
                    // Always reads the global store, even when an override is bound; tests bind
                    // through initForTesting, which loads and sets the flag itself.
                    doLoad(PrefUtil.getGlobalPrefs());
                    loaded.set(true);
                }
            }
        }
    }

    /**
     * Fields are volatile, so readers see each reference once assigned; loaded is set here too, so
     * reload and test init count as a load.
     */
    private void doLoad(final IPreferenceStore prefs) {
        applicationSettings = ApplicationSettingsMapper.load(prefs);
        defaultSettings = DefaultComparisonSettingsMapper.load(prefs);
        loaded.set(true);
    }

    private void notifyListeners(final ApplicationSettings old, final DefaultComparisonSettings oldDefaults) {
        ApplicationSettings fresh = applicationSettings;
        DefaultComparisonSettings freshDefaults = defaultSettings;
        // CopyOnWriteArrayList lets listeners add or remove themselves during this loop without a
        // ConcurrentModificationException.
        for (SettingsListener l : listeners) {
            // A null old value means nothing was loaded before, so listeners are told of the first
            // load too; equals decides whether anything changed.
            if (old == null || !fresh.equals(old))
                l.applicationSettingsChanged(old, fresh);
            if (oldDefaults == null || !freshDefaults.equals(oldDefaults))
                l.defaultComparisonSettingsChanged(oldDefaults, freshDefaults);
        }
    }

    // ---------------- Visible-for-test entry points ----------------

    /**
     * Test-only: clear all listeners and bind this singleton to an in-memory
     * preference store.  Loads from {@code testStore} immediately.
     *
     * <p>Usage:
     * <pre>
     * SettingBoss.INSTANCE.initForTesting(myStore);
     * // ... exercise ...
     * SettingBoss.INSTANCE.clearForTesting();
     * </pre>
     */
    synchronized void initForTesting(final IPreferenceStore testStore) {
        // Listeners are dropped before loading, so no test listener receives a notification for
        // this load.
        listeners.clear();
        overrideStore = testStore;
        doLoad(testStore);
    }

    /**
     * Test-only: drop in-memory state and unbind any override store.
     * The next access reloads from the global preferences.
     */
    synchronized void clearForTesting() {
        overrideStore = null;
        applicationSettings = null;
        defaultSettings = null;
        // Clearing the flag lets the next accessor call ensureLoaded to load from the global
        // preferences again.
        loaded.set(false);
        listeners.clear();
    }
}
