package com.garmedor.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garmedor.PrefKey;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * The settings pages edit through an overlay of the stored preferences: a box that is on by
 * default and that the user turned off stays off when the page is opened again and applied.
 */
class OverlayPrefStoreTest {

    @Test
    void settingTurnedOffStaysOffWhenThePageIsReopened() {
        String chime = PrefKey.C_CHIME_ON_ALERT.toString();
        PreferenceStore prefs = new PreferenceStore();
        prefs.setDefault(chime, true);
        OverlayPrefStore.OverlayKey[] keys = {
                new OverlayPrefStore.OverlayKey(OverlayPrefStore.BOOLEAN, chime) };

        OverlayPrefStore first = new OverlayPrefStore(prefs, keys);
        first.load();
        first.setValue(chime, false);
        first.propagate();

        OverlayPrefStore reopened = new OverlayPrefStore(prefs, keys);
        reopened.load();
        assertFalse(reopened.getBoolean(chime));
        reopened.propagate();
        assertFalse(prefs.getBoolean(chime));
    }
}
