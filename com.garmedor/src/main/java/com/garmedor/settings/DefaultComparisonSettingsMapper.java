/*
 * Converts comparison-default settings to and from a JFace preference store, in both directions.
 * load starts from a fresh settings object and copies in stored values group by group (comparison,
 * text, folder, image, FTP). save writes the object's values back under the same keys. Keys come
 * from each PrefKey constant's toString, so a field must use the same constant and a matching
 * value type in both methods, or a saved value is not read back. The class holds no state and
 * exposes only static methods.
 */
package com.garmedor.settings;

import com.garmedor.PrefKey;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Map between {@link DefaultComparisonSettings} and the JFace
 * {@link IPreferenceStore}.
 */
public final class DefaultComparisonSettingsMapper {

    /**
     * The private constructor blocks instantiation, since all behaviour lives in the static load
     * and save.
     */
    private DefaultComparisonSettingsMapper() {}

    /**
     * Build a {@link DefaultComparisonSettings} POJO from a preference store.
     * Only fields whose key is present in the store (or, for string values,
     * whose value is non-empty) are touched; the rest keep their default.
     */
    public static DefaultComparisonSettings load(final IPreferenceStore prefs) {
        // Each call builds a new object rather than updating a shared one, so a caller can keep
        // the previous result and compare it with the new one by equality.
        DefaultComparisonSettings s = new DefaultComparisonSettings();

        // ---- Comparison Logic (C_) ----
        if (prefs.contains(PrefKey.C_FOLLOW_SYMLINKS.toString()))
            s.setFollowSymlinks(prefs.getBoolean(PrefKey.C_FOLLOW_SYMLINKS.toString()));
        // The contains guard matters because JFace getBoolean returns false, and getInt or getLong
        // return zero, for a key with neither a stored nor a default value. Without the guard,
        // such a key would overwrite the object's own default with false or zero.
        if (prefs.contains(PrefKey.C_IGNORE_CHAR_CASE.toString()))
            s.setIgnoreCharCase(prefs.getBoolean(PrefKey.C_IGNORE_CHAR_CASE.toString()));
        if (prefs.contains(PrefKey.C_IGNORE_LINE_ENDINGS.toString()))
            s.setIgnoreLineEndings(prefs.getBoolean(PrefKey.C_IGNORE_LINE_ENDINGS.toString()));
        if (prefs.contains(PrefKey.C_IGNORE_WHITESPACE.toString()))
            s.setIgnoreWhitespace(prefs.getBoolean(PrefKey.C_IGNORE_WHITESPACE.toString()));
        if (prefs.contains(PrefKey.C_THREE_WAY.toString()))
            s.setThreeWay(prefs.getBoolean(PrefKey.C_THREE_WAY.toString()));
        if (prefs.contains(PrefKey.C_LAYOUT_ORIENTATION.toString()))
            s.setLayoutVertical(prefs.getBoolean(PrefKey.C_LAYOUT_ORIENTATION.toString()));
        if (prefs.contains(PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString()))
            s.setUseOptimalDifferencer(prefs.getBoolean(PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString()));

        // ---- Text (T_) ----
        if (prefs.contains(PrefKey.T_DO_INLINE_DELTAS.toString()))
            s.setDoInlineDeltas(prefs.getBoolean(PrefKey.T_DO_INLINE_DELTAS.toString()));
        if (prefs.contains(PrefKey.T_FOLD_UNCHANGED_REGIONS.toString()))
            s.setFoldUnchangedRegions(prefs.getBoolean(PrefKey.T_FOLD_UNCHANGED_REGIONS.toString()));
        if (prefs.contains(PrefKey.T_SHOW_LINE_NUMBERS.toString()))
            s.setShowLineNumbers(prefs.getBoolean(PrefKey.T_SHOW_LINE_NUMBERS.toString()));
        if (prefs.contains(PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString()))
            s.setShowPseudoConflicts(prefs.getBoolean(PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString()));
        if (prefs.contains(PrefKey.T_USE_SINGLE_LINE.toString()))
            s.setUseSingleLine(prefs.getBoolean(PrefKey.T_USE_SINGLE_LINE.toString()));
        if (prefs.contains(PrefKey.T_WRAP_LINES.toString()))
            s.setWrapLines(prefs.getBoolean(PrefKey.T_WRAP_LINES.toString()));
        if (prefs.contains(PrefKey.T_HILIGHT_CURRENT_LINE.toString()))
            s.setHighlightCurrentLine(prefs.getBoolean(PrefKey.T_HILIGHT_CURRENT_LINE.toString()));
        if (prefs.contains(PrefKey.T_BREAK_AT_POSITION_ON.toString()))
            s.setBreakAtPosition(prefs.getBoolean(PrefKey.T_BREAK_AT_POSITION_ON.toString()));
        // The column is read on its own, apart from the on/off flag above it. For example, a
        // stored column of 80 is restored even while the flag is false, so turning the flag on
        // later brings back 80 instead of zero.
        if (prefs.contains(PrefKey.T_BREAK_AT_POSITION.toString()))
            s.setBreakAtPositionColumn(prefs.getInt(PrefKey.T_BREAK_AT_POSITION.toString()));
        // String values skip the contains check and test for emptiness instead, because JFace
        // getString returns an empty string for an absent key. A stored empty charset is therefore
        // handled like a missing one, and the object's default stays in place.
        String encodingCharset = prefs.getString(PrefKey.T_ENCODING_CHARSET.toString());
        if (encodingCharset != null && !encodingCharset.isEmpty())
            s.setEncodingCharset(encodingCharset);
        String encodingLocale = prefs.getString(PrefKey.T_ENCODING_LOCALE.toString());
        if (encodingLocale != null && !encodingLocale.isEmpty())
            s.setEncodingLocale(encodingLocale);
        if (prefs.contains(PrefKey.T_USE_LOCALE.toString()))
            s.setUseLocale(prefs.getBoolean(PrefKey.T_USE_LOCALE.toString()));
        // The line ending is kept as an opaque string and is not checked here. Any non-empty
        // stored value is passed to the setter unchanged.
        String lineEnding = prefs.getString(PrefKey.T_LINE_ENDING.toString());
        if (lineEnding != null && !lineEnding.isEmpty())
            s.setLineEnding(lineEnding);

        // ---- Folder Compare (D_) ----
        if (prefs.contains(PrefKey.D_COMP_METHOD.toString()))
            s.setFolderCompMethod(prefs.getInt(PrefKey.D_COMP_METHOD.toString()));
        if (prefs.contains(PrefKey.D_COMP_BY_CONTENT.toString()))
            s.setFolderCompByContent(prefs.getBoolean(PrefKey.D_COMP_BY_CONTENT.toString()));
        if (prefs.contains(PrefKey.D_COMP_BBB_THRESHOLD.toString()))
            s.setBbbThreshold(prefs.getInt(PrefKey.D_COMP_BBB_THRESHOLD.toString()));
        if (prefs.contains(PrefKey.D_COMP_BBB_THRESHOLD_ON.toString()))
            s.setBbbThresholdOn(prefs.getBoolean(PrefKey.D_COMP_BBB_THRESHOLD_ON.toString()));
        // The date threshold is read with getLong, and save writes it with the long overload of
        // setValue. Changing the field to an int on one side only would make the two methods
        // disagree on the stored type.
        if (prefs.contains(PrefKey.D_COMP_DATE_THRESHOLD.toString()))
            s.setDateThreshold(prefs.getLong(PrefKey.D_COMP_DATE_THRESHOLD.toString()));
        if (prefs.contains(PrefKey.D_COMP_DATE_THRESHOLD_ON.toString()))
            s.setDateThresholdOn(prefs.getBoolean(PrefKey.D_COMP_DATE_THRESHOLD_ON.toString()));
        if (prefs.contains(PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString()))
            s.setIgnoreDaylightDiffs(prefs.getBoolean(PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString()));
        if (prefs.contains(PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS.toString()))
            s.setIgnoreTimezoneDiffs(prefs.getBoolean(PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS.toString()));
        if (prefs.contains(PrefKey.D_COLLECT_INFO_EX.toString()))
            s.setCollectExtendedInfo(prefs.getBoolean(PrefKey.D_COLLECT_INFO_EX.toString()));
        if (prefs.contains(PrefKey.D_LIST_FOLDERS_FIRST.toString()))
            s.setListFoldersFirst(prefs.getBoolean(PrefKey.D_LIST_FOLDERS_FIRST.toString()));
        if (prefs.contains(PrefKey.D_SORT_COLUMN.toString()))
            s.setSortColumn(prefs.getInt(PrefKey.D_SORT_COLUMN.toString()));
        if (prefs.contains(PrefKey.D_SORT_UP.toString()))
            s.setSortAscending(prefs.getBoolean(PrefKey.D_SORT_UP.toString()));
        if (prefs.contains(PrefKey.D_TIME_UNIT.toString()))
            s.setTimeUnit(prefs.getInt(PrefKey.D_TIME_UNIT.toString()));
        if (prefs.contains(PrefKey.D_USE_ABSOLUTE_TIME.toString()))
            s.setUseAbsoluteTime(prefs.getBoolean(PrefKey.D_USE_ABSOLUTE_TIME.toString()));

        // ---- Image (I_) ----
        if (prefs.contains(PrefKey.I_THRESHOLD_FACTOR.toString()))
            s.setImageThresholdFactor(prefs.getInt(PrefKey.I_THRESHOLD_FACTOR.toString()));
        // The zoom factor is stored as a string, not a number. Like the other strings, an empty
        // value leaves the default zoom in place.
        String zoom = prefs.getString(PrefKey.I_ZOOM_FACTOR.toString());
        if (zoom != null && !zoom.isEmpty())
            s.setImageZoomFactor(zoom);
        if (prefs.contains(PrefKey.I_SHOW_COMBO_SEL.toString()))
            s.setImageShowComboSel(prefs.getInt(PrefKey.I_SHOW_COMBO_SEL.toString()));

        // ---- FTP (R_) ----
        if (prefs.contains(PrefKey.R_EXPLICIT_MODE.toString()))
            s.setFtpExplicitMode(prefs.getBoolean(PrefKey.R_EXPLICIT_MODE.toString()));
        if (prefs.contains(PrefKey.R_PASSIVE_MODE.toString()))
            s.setFtpPassiveMode(prefs.getBoolean(PrefKey.R_PASSIVE_MODE.toString()));
        if (prefs.contains(PrefKey.R_USER_DIR_IS_ROOT.toString()))
            s.setFtpUserDirIsRoot(prefs.getBoolean(PrefKey.R_USER_DIR_IS_ROOT.toString()));

        // The mapper keeps no reference to the returned object, so the caller owns it outright.
        return s;
    }

    /**
     * Persist the supplied {@link DefaultComparisonSettings} into a preference
     * store.  Every field is written unconditionally.
     */
    public static void save(final DefaultComparisonSettings s, final IPreferenceStore prefs) {
        // Which setValue overload is called depends on each getter's return type. That is why a
        // boolean getter here must pair with getBoolean in load, and an int getter with getInt.
        // Unlike load, this method has no guards, so it writes the current value for every field
        // it handles.
        prefs.setValue(PrefKey.C_FOLLOW_SYMLINKS.toString(), s.isFollowSymlinks());
        prefs.setValue(PrefKey.C_IGNORE_CHAR_CASE.toString(), s.isIgnoreCharCase());
        prefs.setValue(PrefKey.C_IGNORE_LINE_ENDINGS.toString(), s.isIgnoreLineEndings());
        prefs.setValue(PrefKey.C_IGNORE_WHITESPACE.toString(), s.isIgnoreWhitespace());
        prefs.setValue(PrefKey.C_THREE_WAY.toString(), s.isThreeWay());
        prefs.setValue(PrefKey.C_LAYOUT_ORIENTATION.toString(), s.isLayoutVertical());
        prefs.setValue(PrefKey.C_USE_OPTIMAL_DIFFERENCER.toString(), s.isUseOptimalDifferencer());

        prefs.setValue(PrefKey.T_DO_INLINE_DELTAS.toString(), s.isDoInlineDeltas());
        prefs.setValue(PrefKey.T_FOLD_UNCHANGED_REGIONS.toString(), s.isFoldUnchangedRegions());
        prefs.setValue(PrefKey.T_SHOW_LINE_NUMBERS.toString(), s.isShowLineNumbers());
        prefs.setValue(PrefKey.T_SHOW_PSEUDO_CONFLICTS.toString(), s.isShowPseudoConflicts());
        prefs.setValue(PrefKey.T_USE_SINGLE_LINE.toString(), s.isUseSingleLine());
        prefs.setValue(PrefKey.T_WRAP_LINES.toString(), s.isWrapLines());
        prefs.setValue(PrefKey.T_HILIGHT_CURRENT_LINE.toString(), s.isHighlightCurrentLine());
        prefs.setValue(PrefKey.T_BREAK_AT_POSITION_ON.toString(), s.isBreakAtPosition());
        // The column is written even when break-at-position is off, which matches load reading it
        // independently of the flag.
        prefs.setValue(PrefKey.T_BREAK_AT_POSITION.toString(), s.getBreakAtPositionColumn());
        // Writing an empty string here is harmless on reload, because load ignores empty strings
        // and keeps the object's default. The same holds for the line ending and zoom factor
        // below.
        prefs.setValue(PrefKey.T_ENCODING_CHARSET.toString(), s.getEncodingCharset());
        prefs.setValue(PrefKey.T_ENCODING_LOCALE.toString(), s.getEncodingLocale());
        prefs.setValue(PrefKey.T_USE_LOCALE.toString(), s.isUseLocale());
        prefs.setValue(PrefKey.T_LINE_ENDING.toString(), s.getLineEnding());

        // The folder fields are written in the same order and with the same keys as the folder
        // section of load, so adding a field means updating both lists.
        prefs.setValue(PrefKey.D_COMP_METHOD.toString(), s.getFolderCompMethod());
        prefs.setValue(PrefKey.D_COMP_BY_CONTENT.toString(), s.isFolderCompByContent());
        prefs.setValue(PrefKey.D_COMP_BBB_THRESHOLD.toString(), s.getBbbThreshold());
        prefs.setValue(PrefKey.D_COMP_BBB_THRESHOLD_ON.toString(), s.isBbbThresholdOn());
        prefs.setValue(PrefKey.D_COMP_DATE_THRESHOLD.toString(), s.getDateThreshold());
        prefs.setValue(PrefKey.D_COMP_DATE_THRESHOLD_ON.toString(), s.isDateThresholdOn());
        prefs.setValue(PrefKey.D_COMP_IGNORE_DAYLIGHT_DIFFS.toString(), s.isIgnoreDaylightDiffs());
        prefs.setValue(PrefKey.D_COMP_IGNORE_TIMEZONE_DIFFS.toString(), s.isIgnoreTimezoneDiffs());
        prefs.setValue(PrefKey.D_COLLECT_INFO_EX.toString(), s.isCollectExtendedInfo());
        prefs.setValue(PrefKey.D_LIST_FOLDERS_FIRST.toString(), s.isListFoldersFirst());
        prefs.setValue(PrefKey.D_SORT_COLUMN.toString(), s.getSortColumn());
        prefs.setValue(PrefKey.D_SORT_UP.toString(), s.isSortAscending());
        prefs.setValue(PrefKey.D_TIME_UNIT.toString(), s.getTimeUnit());
        prefs.setValue(PrefKey.D_USE_ABSOLUTE_TIME.toString(), s.isUseAbsoluteTime());

        prefs.setValue(PrefKey.I_THRESHOLD_FACTOR.toString(), s.getImageThresholdFactor());
        // The zoom factor is written back as a string, matching the getString read in load.
        prefs.setValue(PrefKey.I_ZOOM_FACTOR.toString(), s.getImageZoomFactor());
        prefs.setValue(PrefKey.I_SHOW_COMBO_SEL.toString(), s.getImageShowComboSel());

        // The FTP flags are stored alongside the comparison defaults under their own prefix and
        // share the same store passed to this method.
        prefs.setValue(PrefKey.R_EXPLICIT_MODE.toString(), s.isFtpExplicitMode());
        prefs.setValue(PrefKey.R_PASSIVE_MODE.toString(), s.isFtpPassiveMode());
        prefs.setValue(PrefKey.R_USER_DIR_IS_ROOT.toString(), s.isFtpUserDirIsRoot());
    }
}
