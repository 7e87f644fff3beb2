/*
 * Keeps the last selected settings tab and the last page id on each tab, and stores them in an
 * IDialogSettings section under "tab" and "page." plus the tab name, for example
 * "page.COMPARISON". load accepts a null section, an unknown tab name or empty page ids and then
 * falls back to APPLICATION with no pages. opening turns the stored state into the tab and page to
 * show when the dialog reopens.
 */
package com.garmedor.ui.dialogs;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;

/** Remembers the last shown settings tab and the page last shown on each tab, for reopening. */
final class SettingsLastShown {

    static final String SECTION = "SettingsDialog.lastShown";
    private static final String TAB_KEY = "tab";
    private static final String PAGE_KEY = "page.";

    /** Tab and optional selected left-tree page id to restore on open. */
    static final class Opening {
        private final SettingsTab tab;
        private final String pageId;

        Opening(SettingsTab tab, String pageId) {
            this.tab = tab;
            this.pageId = pageId;
        }

        SettingsTab tab() {
            return tab;
        }

        String pageId() {
            return pageId;
        }
    }

    private SettingsTab tab = SettingsTab.APPLICATION;
    private final Map<SettingsTab, String> pages = new EnumMap<>(SettingsTab.class);

    static SettingsLastShown load(IDialogSettings section) {
        SettingsLastShown shown = new SettingsLastShown();
        if (section == null) {
            return shown;
        }
        String name = section.get(TAB_KEY);
        if (name != null) {
            try {
                // An unknown stored name throws here and is ignored, so the APPLICATION default
                // stays.
                shown.tab = SettingsTab.valueOf(name);
            } catch (IllegalArgumentException ignored) {}
        }
        for (SettingsTab each : SettingsTab.values()) {
            String page = section.get(PAGE_KEY + each.name());
            if (page != null && !page.isEmpty()) {
                shown.pages.put(each, page);
            }
        }
        return shown;
    }

    void save(IDialogSettings section) {
        section.put(TAB_KEY, tab.name());
        for (Map.Entry<SettingsTab, String> page : pages.entrySet()) {
            section.put(PAGE_KEY + page.getKey().name(), page.getValue());
        }
    }

    SettingsTab tab() {
        return tab;
    }

    void rememberTab(SettingsTab left) {
        tab = left;
    }

    String page(SettingsTab onTab) {
        return pages.get(onTab);
    }

    void rememberPage(SettingsTab onTab, String pageId) {
        // A null id is ignored, so the page remembered earlier for that tab is kept.
        if (pageId != null) {
            pages.put(onTab, pageId);
        }
    }

    /** Comparison tab degrades to new-comparison defaults when no comparison is available. */
    Opening opening(boolean comparisonAvailable) {
        // Any tab other than COMPARISON, or COMPARISON when a comparison is open, reopens as is
        // with no page override.
        if (tab != SettingsTab.COMPARISON || comparisonAvailable) {
            return new Opening(tab, null);
        }
        // The page remembered on COMPARISON is reused on NEW_COMPARISONS.
        return new Opening(SettingsTab.NEW_COMPARISONS, pages.get(SettingsTab.COMPARISON));
    }
}
