package com.norvabex.garmedor.promo;

import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Eclipse-instance-scope map of per-promo local state (impressions, dismissal count,
 * last-seen timestamps). One JSON blob stored as a preference value.
 */
final class PromoSuppressionStore {

    private static final Logger LOG = LoggerFactory.getLogger(PromoSuppressionStore.class);
    /**
     * Changing this key orphans every stored map; old values stay in the preference node but are
     * no longer read.
     */
    private static final String PREF_MAP_JSON = "promo.v2.suppressionMap";

    /**
     * HTML escaping is off so promo ids containing characters such as '<' or '=' are stored
     * verbatim in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, PromoLocalState>>() {}.getType();

    /** Per-promo local state. */
    public static final class PromoLocalState {
        /**
         * Counters start at zero for a new entry; the timestamps stay null until first set.
         */
        int impressions;
        int dismissals;
        Long lastShownAt;
        Long lastDismissedAt;
    }

    private PromoSuppressionStore() {
        // utility class
    }

    /** Returns the full map of per-promo state. Corrupt JSON resets to empty. */
    static Map<String, PromoLocalState> loadAll() {
        IEclipsePreferences store = InstanceScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());
        String raw = store.get(PREF_MAP_JSON, "");
        if (raw == null || raw.isBlank()) {
            return new HashMap<>();
        }
        try {
            // A JSON literal "null" parses to null rather than throwing, hence the null check on
            // the result.
            Map<String, PromoLocalState> map = GSON.fromJson(raw, MAP_TYPE);
            // The result is always a fresh mutable HashMap, so callers may add or remove entries
            // before saveAll.
            return map != null ? new HashMap<>(map) : new HashMap<>();
        } catch (JsonParseException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("promo suppression map corrupt, resetting", e);
            }
            return new HashMap<>();
        }
    }

    /** Returns the per-promo state for {@code promoId} or null if unknown. */
    static PromoLocalState get(String promoId) {
        if (promoId == null || promoId.isEmpty()) {
            return null;
        }
        return loadAll().get(promoId);
    }

    /** Saves the in-memory map back to the preference store. */
    static void saveAll(Map<String, PromoLocalState> map) {
        IEclipsePreferences store = InstanceScope.INSTANCE.getNode(GarmeDorPlugin.getPluginId());
        // The value is put before flush, so a failed flush still leaves the new map in the
        // in-memory node for later loads in this session.
        store.put(PREF_MAP_JSON, GSON.toJson(map));
        try {
            store.flush();
        } catch (BackingStoreException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("promo suppression save failed", e);
            }
        }
    }

    /** Loads the map, mutates the entry for {@code promoId}, persists. */
    static void mergeUpdate(String promoId, UnaryOperator<PromoLocalState> mutator) {
        if (promoId == null || promoId.isEmpty() || mutator == null) {
            return;
        }
        // Load, mutate and save are not synchronized; two concurrent updates can each read the old
        // map and the later save wins.
        Map<String, PromoLocalState> map = loadAll();
        // An unknown id gets a zeroed entry that is saved even if the mutator leaves it untouched.
        PromoLocalState state = map.computeIfAbsent(promoId, k -> new PromoLocalState());
        // The return value of apply is ignored; the mutator must change the given instance in
        // place.
        mutator.apply(state);
        saveAll(map);
    }

    /** Removes the entry for {@code promoId} if present. */
    static void remove(String promoId) {
        if (promoId == null || promoId.isEmpty()) {
            return;
        }
        Map<String, PromoLocalState> map = loadAll();
        // Skips the write when nothing was removed.
        if (map.remove(promoId) != null) {
            saveAll(map);
        }
    }
}
