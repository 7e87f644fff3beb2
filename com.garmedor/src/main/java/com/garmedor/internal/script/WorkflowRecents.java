package com.garmedor.internal.script;

import com.garmedor.PrefUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Shared recent-scripts logic.
 *
 * <p>The persisted order is most-recent-first and holds at most {@link #MAX_RECENT} entries.
 */
public final class WorkflowRecents {

    private WorkflowRecents() {}

    static final String PREF_RECENT = "scriptGallery.recentPaths";
    private static final int MAX_RECENT = 10;

    /**
     * Moves {@code absolutePath} to the front of the recent list and trims to
     * {@link #MAX_RECENT} entries.
     */
    public static void record(String absolutePath) {

        // Null or empty paths are ignored, so an entry never becomes an empty line in the stored
        // string.
        if (absolutePath == null || absolutePath.isEmpty()) return;

        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        List<String> recents = new ArrayList<>(loadPaths());
        // Removing before inserting keeps each path once; recording a listed path only moves it to
        // the front.
        recents.remove(absolutePath);
        recents.add(0, absolutePath);
        // With 11 entries after the insert, the oldest is dropped and 10 are kept.
        if (recents.size() > MAX_RECENT) recents = recents.subList(0, MAX_RECENT);
        // Entries are joined with newlines, so a path that itself contains a newline would be read
        // back as two entries.
        prefs.setValue(PREF_RECENT, String.join("\n", recents));
    }

    /** Returns the stored recent paths list (newest first). */
    public static List<String> loadPaths() {

        IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        String stored = prefs.getString(PREF_RECENT);
        // An unset preference comes back empty, which gives an immutable empty list.
        if (stored == null || stored.isEmpty()) return Collections.emptyList();
        return new ArrayList<>(Arrays.asList(stored.split("\n")));
    }

    /**
     * Loads all script metadata and filters to those whose absolute path
     * appears in the recents list, preserving recency order (most recent first).
     */
    public static List<ScriptMetadata> loadRecentMetadata() {

        List<ScriptMetadata> all = ScriptMetadataLoader.loadAll();
        List<ScriptMetadata> result = new ArrayList<>();
        // The outer loop runs over recents, so the result keeps recency order; paths with no
        // matching metadata are skipped without error.
        for (String path : loadPaths()) {
            for (ScriptMetadata m : all)
                if (path.equals(m.absolutePath)) { result.add(m); break; }
        }
        return result;
    }
}
