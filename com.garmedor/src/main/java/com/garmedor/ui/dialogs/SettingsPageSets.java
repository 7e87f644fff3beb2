package com.garmedor.ui.dialogs;

import com.garmedor.DocType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Preference page ids grouped and ordered for the settings dialog. */
public final class SettingsPageSets {

    private SettingsPageSets() {}

    public static final String GENERAL = "com.garmedor.GeneralPrefPage";
    public static final String KEYS = "org.eclipse.ui.preferencePages.Keys";
    public static final String CONTENT_TYPES = "com.garmedor.text.ContentTypePrefPage";
    public static final String SCM_INTEGRATION = "com.garmedor.ScmPrefPage";
    public static final String TRUSTED_PATHS = "com.garmedor.TrustedPathsPrefPage";

    public static final String APPEARANCE = "com.garmedor.text.AllDisplayPrefPage";
    public static final String COLORS_AND_FONTS = "org.eclipse.ui.preferencePages.ColorsAndFonts";
    public static final String FOLDER_DISPLAY = "com.garmedor.structure.FolderDisplayPrefPage";
    public static final String TEXT_DISPLAY = "com.garmedor.text.TextDisplayPrefPage";
    public static final String IMAGE_COMPARISONS = "com.garmedor.image.ImagePrefPage";
    public static final String TEXT_EDITING = "com.garmedor.text.TextPrefPage";
    public static final String EDITORS = "org.eclipse.ui.preferencePages.GeneralTextEditor";

    public static final String ALL_COMPARISONS = "com.garmedor.text.AllPrefPage";
    public static final String REMOTE_CONNECTIONS = "com.garmedor.text.AllRemotePrefPage";
    public static final String TEXT_FILTERS = "com.garmedor.text.TextFiltersPrefPage";
    public static final String FOLDER_COMPARISONS = "com.garmedor.structure.FolderPrefPage";
    public static final String FOLDER_FILTERS = "com.garmedor.structure.FolderFiltersPrefPage";

    /** Suffix marking a page id as scoped to the open comparison. */
    private static final String COMPARISON_SUFFIX = "#comparison";

    /** Comparison-scoped pages offered for text and folder comparisons. */
    private static final List<String> TEXT_PAGES = List.of(ALL_COMPARISONS, REMOTE_CONNECTIONS, TEXT_FILTERS);
    private static final List<String> FOLDER_PAGES = List.of(FOLDER_COMPARISONS, FOLDER_FILTERS);

    /** Display order of the known pages. */
    private static final List<String> ORDER = List.of(
            GENERAL, KEYS, CONTENT_TYPES, SCM_INTEGRATION, TRUSTED_PATHS,
            APPEARANCE, COLORS_AND_FONTS, FOLDER_DISPLAY, TEXT_DISPLAY, IMAGE_COMPARISONS,
            TEXT_EDITING, EDITORS,
            ALL_COMPARISONS, TEXT_FILTERS, REMOTE_CONNECTIONS, FOLDER_COMPARISONS, FOLDER_FILTERS);

    /** Sort rank of a page id; unknown ids sort after all known pages. */
    public static int position(String id) {
        // Comparison-scoped ids rank like their base page; unknown ids and null get ORDER.size(),
        // which is 17.
        int index = id == null ? -1 : ORDER.indexOf(baseId(id));
        return index >= 0 ? index : ORDER.size();
    }

    public static String comparisonId(String pageId) {
        return pageId + COMPARISON_SUFFIX;
    }

    /** Comparison-scoped pages offered for {@code docType}. Folder comparisons include the text pages. */
    public static List<String> comparisonPages(DocType docType, boolean remoteOffered) {
        // Page order follows the list order, so text pages come before folder pages.
        List<String> pages = new ArrayList<>(5);
        if (docType == DocType.TEXT || docType == DocType.FOLDER) {
            pages.addAll(TEXT_PAGES);
        }
        if (docType == DocType.FOLDER) {
            pages.addAll(FOLDER_PAGES);
        }
        if (!remoteOffered) {
            // Removes REMOTE_CONNECTIONS when remote is not offered; for other doc types the list
            // is empty and this does nothing.
            pages.remove(REMOTE_CONNECTIONS);
        }
        return Collections.unmodifiableList(pages);
    }

    /** Whether {@code docType} has comparison-scoped settings. */
    public static boolean hasComparisonSettings(DocType docType) {
        return docType == DocType.TEXT || docType == DocType.FOLDER;
    }

    public static String baseId(String id) {
        // For example, "com.garmedor.structure.FolderPrefPage#comparison" becomes
        // "com.garmedor.structure.FolderPrefPage"; ids without the suffix are returned as they
        // are.
        return isComparisonId(id) ? id.substring(0, id.length() - COMPARISON_SUFFIX.length()) : id;
    }

    public static boolean isComparisonId(String id) {
        return id != null && id.endsWith(COMPARISON_SUFFIX);
    }

    /** New-comparison defaults: not bound to a doctype, so every kind of setting is offered. */
    public static List<String> newComparisonPages() {
        return comparisonPages(DocType.FOLDER, true);
    }

    public static List<String> newComparisonPages(boolean remoteOffered) {
        return comparisonPages(DocType.FOLDER, remoteOffered);
    }
}
