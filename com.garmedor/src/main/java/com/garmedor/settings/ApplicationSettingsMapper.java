/*
 * Copies application settings between a JFace preference store and an ApplicationSettings object,
 * with one preference key per settings property. load starts from a freshly constructed settings
 * object and overwrites a property only when the store holds a usable value for its key, so the
 * constructor's values act as the fallback. save goes the other way and writes every property back
 * with no condition, and the setValue overload used for each one follows from the getter's return
 * type. The two static methods share no state; the only coupling is that each key must be read in
 * load with the same value type that save writes for it.
 */
package com.garmedor.settings;

import com.garmedor.PrefKey;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Pure mapper between {@link IPreferenceStore} and {@link ApplicationSettings}. No
 * SWT/JFace-UI dependency beyond the preference store interface. This converts in and out
 * and never validates or normalizes.
 */
public final class ApplicationSettingsMapper
{
	/**
	 * Private and empty, so the class is used only through its static methods and is never
	 * instantiated.
	 */
	private ApplicationSettingsMapper()
	{
	}

	/** Read the stored values into a fresh settings object; keys not in the store keep defaults. */
	public static ApplicationSettings load(IPreferenceStore prefs)
	{
		// Any property not overwritten below keeps the value this constructor assigns, which is
		// where first-run values come from when the store is empty.
		ApplicationSettings s = new ApplicationSettings();

		// Boolean, int, long and float properties are guarded by contains, so a stored false or 0
		// is still applied; only a key the store does not report keeps the constructor value.
		if (prefs.contains(PrefKey.C_CHECK_FOR_UPDATES.toString())) s.setCheckForUpdates(prefs.getBoolean(PrefKey.C_CHECK_FOR_UPDATES.toString()));
		if (prefs.contains(PrefKey.C_CAN_EMAIL.toString())) s.setCanEmail(prefs.getBoolean(PrefKey.C_CAN_EMAIL.toString()));
		// String properties are not guarded by contains; instead the value read is skipped when
		// null or empty, so an empty stored string also leaves the constructor value in place. If
		// the constructor gives this property a non-empty value and save later writes an empty
		// string, the next load brings back the constructor value rather than the empty one.
		final String updateDismissedVersion = prefs.getString(PrefKey.C_UPDATE_DISMISSED_VERSION.toString());
		if (updateDismissedVersion != null && !updateDismissedVersion.isEmpty()) s.setUpdateDismissedVersion(updateDismissedVersion);
		final String updateLastSeenVersion = prefs.getString(PrefKey.C_UPDATE_LAST_SEEN_VERSION.toString());
		if (updateLastSeenVersion != null && !updateLastSeenVersion.isEmpty()) s.setUpdateLastSeenVersion(updateLastSeenVersion);
		// Read with getLong to match the overload save selects from getUpdateLastCheckTime;
		// reading a key with a different typed getter than the one it was written with would not
		// round-trip.
		if (prefs.contains(PrefKey.C_UPDATE_LAST_CHECK_TIME.toString())) s.setUpdateLastCheckTime(prefs.getLong(PrefKey.C_UPDATE_LAST_CHECK_TIME.toString()));
		if (prefs.contains(PrefKey.C_CHIME_ON_ALERT.toString())) s.setChimeOnAlert(prefs.getBoolean(PrefKey.C_CHIME_ON_ALERT.toString()));
		// The key name and the setter name differ here (chime on end versus chime on folder
		// comparison end), so the matching line in save must use this same key for the property to
		// round-trip.
		if (prefs.contains(PrefKey.D_CHIME_ON_END.toString())) s.setChimeOnFolderCompEnd(prefs.getBoolean(PrefKey.D_CHIME_ON_END.toString()));
		final String uiTheme = prefs.getString(PrefKey.UI_THEME_SELECTION.toString());
		if (uiTheme != null && !uiTheme.isEmpty()) s.setUiThemeSelection(uiTheme);
		if (prefs.contains(PrefKey.C_SHOW_TOOLBAR_LABELS.toString())) s.setShowToolbarLabels(prefs.getBoolean(PrefKey.C_SHOW_TOOLBAR_LABELS.toString()));
		// An int taken as stored with no range check, so any clamping of a negative or oversized
		// hint count is left to the settings object or its users.
		if (prefs.contains(PrefKey.C_TOOLBAR_LABEL_HINTS_REMAINING.toString())) s.setToolbarLabelHintsRemaining(prefs.getInt(PrefKey.C_TOOLBAR_LABEL_HINTS_REMAINING.toString()));
		if (prefs.contains(PrefKey.C_SYNC_H_SCROLL.toString())) s.setSyncHorizontalScroll(prefs.getBoolean(PrefKey.C_SYNC_H_SCROLL.toString()));
		if (prefs.contains(PrefKey.C_SYNC_V_SCROLL.toString())) s.setSyncVerticalScroll(prefs.getBoolean(PrefKey.C_SYNC_V_SCROLL.toString()));
		if (prefs.contains(PrefKey.C_USE_COMMON_SCROLLBAR.toString())) s.setUseCommonScrollbar(prefs.getBoolean(PrefKey.C_USE_COMMON_SCROLLBAR.toString()));
		if (prefs.contains(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString())) s.setShowWelcomeOnStartup(prefs.getBoolean(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString()));
		if (prefs.contains(PrefKey.C_LAUNCH_MRU.toString())) s.setLaunchMostRecentlyUsed(prefs.getBoolean(PrefKey.C_LAUNCH_MRU.toString()));
		if (prefs.contains(PrefKey.C_ORGANIZE_FILE_SESSIONS.toString())) s.setOrganizeFileSessions(prefs.getBoolean(PrefKey.C_ORGANIZE_FILE_SESSIONS.toString()));
		if (prefs.contains(PrefKey.C_SEND_REG_INFO.toString())) s.setSendRegistrationInfo(prefs.getBoolean(PrefKey.C_SEND_REG_INFO.toString()));
		if (prefs.contains(PrefKey.C_REGISTRATION_DELIVERED.toString())) s.setRegistrationDelivered(prefs.getBoolean(PrefKey.C_REGISTRATION_DELIVERED.toString()));
		// Follows the same null-or-empty rule as the other strings, so an empty device id in the
		// store leaves the constructor's id untouched.
		final String registrationDeviceId = prefs.getString(PrefKey.C_REGISTRATION_DEVICE_ID.toString());
		if (registrationDeviceId != null && !registrationDeviceId.isEmpty()) s.setRegistrationDeviceId(registrationDeviceId);
		if (prefs.contains(PrefKey.C_LICENSE_STATUS_LAST_CHECK_MS.toString())) s.setLicenseStatusLastCheckMs(prefs.getLong(PrefKey.C_LICENSE_STATUS_LAST_CHECK_MS.toString()));
		if (prefs.contains(PrefKey.C_LICENSE_STATUS_DISABLED.toString())) s.setLicenseStatusDisabled(prefs.getBoolean(PrefKey.C_LICENSE_STATUS_DISABLED.toString()));
		if (prefs.contains(PrefKey.C_SHOW_INTRO_ALERT.toString())) s.setShowIntroAlert(prefs.getBoolean(PrefKey.C_SHOW_INTRO_ALERT.toString()));
		// Both history limits are copied as stored ints with no bounds check here, so a zero or
		// negative value in the store reaches the settings object unchanged.
		if (prefs.contains(PrefKey.C_MAX_HISTORY_SIZE.toString())) s.setMaxHistorySize(prefs.getInt(PrefKey.C_MAX_HISTORY_SIZE.toString()));
		if (prefs.contains(PrefKey.C_MAX_URI_HISTORY_COUNT.toString())) s.setMaxUriHistoryCount(prefs.getInt(PrefKey.C_MAX_URI_HISTORY_COUNT.toString()));
		if (prefs.contains(PrefKey.C_CLEAR_FAVORITES.toString())) s.setClearFavorites(prefs.getBoolean(PrefKey.C_CLEAR_FAVORITES.toString()));
		if (prefs.contains(PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString())) s.setClearFileCompHistory(prefs.getBoolean(PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString()));
		if (prefs.contains(PrefKey.C_CLEAR_FILE_URI_HISTORY.toString())) s.setClearFileUriHistory(prefs.getBoolean(PrefKey.C_CLEAR_FILE_URI_HISTORY.toString()));
		if (prefs.contains(PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString())) s.setClearFolderCompHistory(prefs.getBoolean(PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString()));
		if (prefs.contains(PrefKey.C_CLEAR_FOLDER_URI_HISTORY.toString())) s.setClearFolderUriHistory(prefs.getBoolean(PrefKey.C_CLEAR_FOLDER_URI_HISTORY.toString()));
		if (prefs.contains(PrefKey.C_OPEN_REPORT_IN_BROWSER.toString())) s.setOpenReportInBrowser(prefs.getBoolean(PrefKey.C_OPEN_REPORT_IN_BROWSER.toString()));
		// This key's prefix differs from its neighbours, but it is handled the same way, and save
		// writes it from isLinkedReports under the same key.
		if (prefs.contains(PrefKey.D_LINKED_REPORTS.toString())) s.setLinkedReports(prefs.getBoolean(PrefKey.D_LINKED_REPORTS.toString()));
		if (prefs.contains(PrefKey.C_DEFAULT_TO_LOCAL.toString())) s.setDefaultToLocal(prefs.getBoolean(PrefKey.C_DEFAULT_TO_LOCAL.toString()));
		if (prefs.contains(PrefKey.F_ALLOW_READONLY_EDIT.toString())) s.setAllowReadOnlyEdit(prefs.getBoolean(PrefKey.F_ALLOW_READONLY_EDIT.toString()));
		if (prefs.contains(PrefKey.F_ENABLE_CHANGE_ALERTS.toString())) s.setEnableChangeAlerts(prefs.getBoolean(PrefKey.F_ENABLE_CHANGE_ALERTS.toString()));
		if (prefs.contains(PrefKey.F_ENABLE_DELETE_ALERTS.toString())) s.setEnableDeleteAlerts(prefs.getBoolean(PrefKey.F_ENABLE_DELETE_ALERTS.toString()));
		if (prefs.contains(PrefKey.D_CONFIRM_REPLACE.toString())) s.setConfirmReplace(prefs.getBoolean(PrefKey.D_CONFIRM_REPLACE.toString()));
		// D_EXPAND_ACTIONS and I_EXPAND_ACTIONS are distinct keys feeding distinct properties
		// (folder actions and image actions), so swapping them in either method would cross the
		// two values.
		if (prefs.contains(PrefKey.D_EXPAND_ACTIONS.toString())) s.setExpandFolderActions(prefs.getBoolean(PrefKey.D_EXPAND_ACTIONS.toString()));
		if (prefs.contains(PrefKey.D_EXPAND_FOLDERS_ON_END.toString())) s.setExpandFoldersOnEnd(prefs.getBoolean(PrefKey.D_EXPAND_FOLDERS_ON_END.toString()));
		if (prefs.contains(PrefKey.D_EXPAND_SETTINGS.toString())) s.setExpandFolderSettings(prefs.getBoolean(PrefKey.D_EXPAND_SETTINGS.toString()));
		// The window count and its on/off flag are separate keys loaded independently; if only one
		// is present in the store, only that one is applied and the other keeps its constructor
		// value.
		if (prefs.contains(PrefKey.D_MAX_FILE_WND_COUNT.toString())) s.setMaxFileWindowCount(prefs.getInt(PrefKey.D_MAX_FILE_WND_COUNT.toString()));
		if (prefs.contains(PrefKey.D_MAX_FILE_WND_COUNT_ON.toString())) s.setMaxFileWindowCountOn(prefs.getBoolean(PrefKey.D_MAX_FILE_WND_COUNT_ON.toString()));
		if (prefs.contains(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString())) s.setShowAttributesColumn(prefs.getBoolean(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString()));
		if (prefs.contains(PrefKey.D_SHOW_DATE_CREATED_COLUMN.toString())) s.setShowDateCreatedColumn(prefs.getBoolean(PrefKey.D_SHOW_DATE_CREATED_COLUMN.toString()));
		if (prefs.contains(PrefKey.D_SHOW_DATE_MODIFIED_COLUMN.toString())) s.setShowDateModifiedColumn(prefs.getBoolean(PrefKey.D_SHOW_DATE_MODIFIED_COLUMN.toString()));
		if (prefs.contains(PrefKey.D_SHOW_DATE_OPENED_COLUMN.toString())) s.setShowDateOpenedColumn(prefs.getBoolean(PrefKey.D_SHOW_DATE_OPENED_COLUMN.toString()));
		if (prefs.contains(PrefKey.D_SHOW_GROUP_COLUMN.toString())) s.setShowGroupColumn(prefs.getBoolean(PrefKey.D_SHOW_GROUP_COLUMN.toString()));
		if (prefs.contains(PrefKey.D_SHOW_OWNER_COLUMN.toString())) s.setShowOwnerColumn(prefs.getBoolean(PrefKey.D_SHOW_OWNER_COLUMN.toString()));
		if (prefs.contains(PrefKey.D_SHOW_SIZE_COLUMN.toString())) s.setShowSizeColumn(prefs.getBoolean(PrefKey.D_SHOW_SIZE_COLUMN.toString()));
		if (prefs.contains(PrefKey.D_USE_COPY_DATE.toString())) s.setUseCopyDate(prefs.getBoolean(PrefKey.D_USE_COPY_DATE.toString()));
		if (prefs.contains(PrefKey.I_EXPAND_ACTIONS.toString())) s.setExpandImageActions(prefs.getBoolean(PrefKey.I_EXPAND_ACTIONS.toString()));
		if (prefs.contains(PrefKey.I_EXPAND_INFO.toString())) s.setExpandImageInfo(prefs.getBoolean(PrefKey.I_EXPAND_INFO.toString()));
		if (prefs.contains(PrefKey.I_SHOW_PANNER.toString())) s.setShowImagePanner(prefs.getBoolean(PrefKey.I_SHOW_PANNER.toString()));
		if (prefs.contains(PrefKey.I_SHOW_SINGLE_PANNER.toString())) s.setShowSingleImagePanner(prefs.getBoolean(PrefKey.I_SHOW_SINGLE_PANNER.toString()));
		if (prefs.contains(PrefKey.T_EXPAND_INLINE_INSPECTOR.toString())) s.setExpandInlineInspector(prefs.getBoolean(PrefKey.T_EXPAND_INLINE_INSPECTOR.toString()));
		if (prefs.contains(PrefKey.T_EXPAND_SETTINGS.toString())) s.setExpandTextSettings(prefs.getBoolean(PrefKey.T_EXPAND_SETTINGS.toString()));
		// The six header and footer texts follow the string rule, so a header or footer cleared to
		// an empty string does not override the constructor value on reload.
		final String printFooterCenter = prefs.getString(PrefKey.P_FOOTER_CENTER.toString());
		if (printFooterCenter != null && !printFooterCenter.isEmpty()) s.setPrintFooterCenter(printFooterCenter);
		final String printFooterLeft = prefs.getString(PrefKey.P_FOOTER_LEFT.toString());
		if (printFooterLeft != null && !printFooterLeft.isEmpty()) s.setPrintFooterLeft(printFooterLeft);
		final String printFooterRight = prefs.getString(PrefKey.P_FOOTER_RIGHT.toString());
		if (printFooterRight != null && !printFooterRight.isEmpty()) s.setPrintFooterRight(printFooterRight);
		final String printHeaderCenter = prefs.getString(PrefKey.P_HEADER_CENTER.toString());
		if (printHeaderCenter != null && !printHeaderCenter.isEmpty()) s.setPrintHeaderCenter(printHeaderCenter);
		final String printHeaderLeft = prefs.getString(PrefKey.P_HEADER_LEFT.toString());
		if (printHeaderLeft != null && !printHeaderLeft.isEmpty()) s.setPrintHeaderLeft(printHeaderLeft);
		final String printHeaderRight = prefs.getString(PrefKey.P_HEADER_RIGHT.toString());
		if (printHeaderRight != null && !printHeaderRight.isEmpty()) s.setPrintHeaderRight(printHeaderRight);
		// Margins are read with getFloat; the four sides and the unit are separate keys, so a
		// store holding only some of them yields a mix of stored and constructor values. The
		// mapper never converts between units or rescales the numbers when the unit changes.
		if (prefs.contains(PrefKey.P_MARGIN_BOTTOM.toString())) s.setMarginBottom(prefs.getFloat(PrefKey.P_MARGIN_BOTTOM.toString()));
		if (prefs.contains(PrefKey.P_MARGIN_LEFT.toString())) s.setMarginLeft(prefs.getFloat(PrefKey.P_MARGIN_LEFT.toString()));
		if (prefs.contains(PrefKey.P_MARGIN_RIGHT.toString())) s.setMarginRight(prefs.getFloat(PrefKey.P_MARGIN_RIGHT.toString()));
		if (prefs.contains(PrefKey.P_MARGIN_TOP.toString())) s.setMarginTop(prefs.getFloat(PrefKey.P_MARGIN_TOP.toString()));
		final String marginUnit = prefs.getString(PrefKey.P_MARGIN_UNIT.toString());
		if (marginUnit != null && !marginUnit.isEmpty()) s.setMarginUnit(marginUnit);
		// Orientation is kept as a plain int, and the mapper does not check it against any set of
		// allowed values.
		if (prefs.contains(PrefKey.P_ORIENTATION.toString())) s.setPrintOrientation(prefs.getInt(PrefKey.P_ORIENTATION.toString()));
		if (prefs.contains(PrefKey.P_PRINT_FOOTER.toString())) s.setPrintFooter(prefs.getBoolean(PrefKey.P_PRINT_FOOTER.toString()));
		if (prefs.contains(PrefKey.P_PRINT_HEADER.toString())) s.setPrintHeader(prefs.getBoolean(PrefKey.P_PRINT_HEADER.toString()));
		// A new object is built on each call and not kept here, so the caller owns it, and changes
		// to it reach the store only through save.
		return s;
	}

	/** Write the settings into the store. */
	public static void save(ApplicationSettings s, IPreferenceStore prefs)
	{
		// Writes every property with no condition, in the same key order as load, so adding a
		// property means adding one line to each method with the same key and a matching value
		// type.
		prefs.setValue(PrefKey.C_CHECK_FOR_UPDATES.toString(), s.isCheckForUpdates());
		prefs.setValue(PrefKey.C_CAN_EMAIL.toString(), s.isCanEmail());
		// String getters are passed straight to setValue; unlike load there is no empty check on
		// the way out, so an empty property is written as empty and then ignored by the next load.
		prefs.setValue(PrefKey.C_UPDATE_DISMISSED_VERSION.toString(), s.getUpdateDismissedVersion());
		prefs.setValue(PrefKey.C_UPDATE_LAST_SEEN_VERSION.toString(), s.getUpdateLastSeenVersion());
		// The setValue overload is chosen at compile time from the getter's return type. If a
		// getter's type changes, the value is stored as the new type while load still reads it
		// with the old typed getter, so the two methods must be changed together.
		prefs.setValue(PrefKey.C_UPDATE_LAST_CHECK_TIME.toString(), s.getUpdateLastCheckTime());
		prefs.setValue(PrefKey.C_CHIME_ON_ALERT.toString(), s.isChimeOnAlert());
		prefs.setValue(PrefKey.D_CHIME_ON_END.toString(), s.isChimeOnFolderCompEnd());
		prefs.setValue(PrefKey.UI_THEME_SELECTION.toString(), s.getUiThemeSelection());
		prefs.setValue(PrefKey.C_SHOW_TOOLBAR_LABELS.toString(), s.isShowToolbarLabels());
		prefs.setValue(PrefKey.C_TOOLBAR_LABEL_HINTS_REMAINING.toString(), s.getToolbarLabelHintsRemaining());
		prefs.setValue(PrefKey.C_SYNC_H_SCROLL.toString(), s.isSyncHorizontalScroll());
		prefs.setValue(PrefKey.C_SYNC_V_SCROLL.toString(), s.isSyncVerticalScroll());
		prefs.setValue(PrefKey.C_USE_COMMON_SCROLLBAR.toString(), s.isUseCommonScrollbar());
		prefs.setValue(PrefKey.C_SHOW_WELCOME_ON_STARTUP.toString(), s.isShowWelcomeOnStartup());
		prefs.setValue(PrefKey.C_LAUNCH_MRU.toString(), s.isLaunchMostRecentlyUsed());
		prefs.setValue(PrefKey.C_ORGANIZE_FILE_SESSIONS.toString(), s.isOrganizeFileSessions());
		prefs.setValue(PrefKey.C_SEND_REG_INFO.toString(), s.isSendRegistrationInfo());
		prefs.setValue(PrefKey.C_REGISTRATION_DELIVERED.toString(), s.isRegistrationDelivered());
		// The device id is written without a check; an empty id written here reads back in load as
		// no value, leaving the constructor's id in the settings.
		prefs.setValue(PrefKey.C_REGISTRATION_DEVICE_ID.toString(), s.getRegistrationDeviceId());
		prefs.setValue(PrefKey.C_LICENSE_STATUS_LAST_CHECK_MS.toString(), s.getLicenseStatusLastCheckMs());
		prefs.setValue(PrefKey.C_LICENSE_STATUS_DISABLED.toString(), s.isLicenseStatusDisabled());
		prefs.setValue(PrefKey.C_SHOW_INTRO_ALERT.toString(), s.isShowIntroAlert());
		prefs.setValue(PrefKey.C_MAX_HISTORY_SIZE.toString(), s.getMaxHistorySize());
		prefs.setValue(PrefKey.C_MAX_URI_HISTORY_COUNT.toString(), s.getMaxUriHistoryCount());
		prefs.setValue(PrefKey.C_CLEAR_FAVORITES.toString(), s.isClearFavorites());
		prefs.setValue(PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString(), s.isClearFileCompHistory());
		prefs.setValue(PrefKey.C_CLEAR_FILE_URI_HISTORY.toString(), s.isClearFileUriHistory());
		prefs.setValue(PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString(), s.isClearFolderCompHistory());
		prefs.setValue(PrefKey.C_CLEAR_FOLDER_URI_HISTORY.toString(), s.isClearFolderUriHistory());
		prefs.setValue(PrefKey.C_OPEN_REPORT_IN_BROWSER.toString(), s.isOpenReportInBrowser());
		prefs.setValue(PrefKey.D_LINKED_REPORTS.toString(), s.isLinkedReports());
		prefs.setValue(PrefKey.C_DEFAULT_TO_LOCAL.toString(), s.isDefaultToLocal());
		prefs.setValue(PrefKey.F_ALLOW_READONLY_EDIT.toString(), s.isAllowReadOnlyEdit());
		prefs.setValue(PrefKey.F_ENABLE_CHANGE_ALERTS.toString(), s.isEnableChangeAlerts());
		prefs.setValue(PrefKey.F_ENABLE_DELETE_ALERTS.toString(), s.isEnableDeleteAlerts());
		prefs.setValue(PrefKey.D_CONFIRM_REPLACE.toString(), s.isConfirmReplace());
		prefs.setValue(PrefKey.D_EXPAND_ACTIONS.toString(), s.isExpandFolderActions());
		prefs.setValue(PrefKey.D_EXPAND_FOLDERS_ON_END.toString(), s.isExpandFoldersOnEnd());
		prefs.setValue(PrefKey.D_EXPAND_SETTINGS.toString(), s.isExpandFolderSettings());
		// The count and its flag are written as two separate keys, matching the two independent
		// reads in load.
		prefs.setValue(PrefKey.D_MAX_FILE_WND_COUNT.toString(), s.getMaxFileWindowCount());
		prefs.setValue(PrefKey.D_MAX_FILE_WND_COUNT_ON.toString(), s.isMaxFileWindowCountOn());
		prefs.setValue(PrefKey.D_SHOW_ATTRIBUTES_COLUMN.toString(), s.isShowAttributesColumn());
		prefs.setValue(PrefKey.D_SHOW_DATE_CREATED_COLUMN.toString(), s.isShowDateCreatedColumn());
		prefs.setValue(PrefKey.D_SHOW_DATE_MODIFIED_COLUMN.toString(), s.isShowDateModifiedColumn());
		prefs.setValue(PrefKey.D_SHOW_DATE_OPENED_COLUMN.toString(), s.isShowDateOpenedColumn());
		prefs.setValue(PrefKey.D_SHOW_GROUP_COLUMN.toString(), s.isShowGroupColumn());
		prefs.setValue(PrefKey.D_SHOW_OWNER_COLUMN.toString(), s.isShowOwnerColumn());
		prefs.setValue(PrefKey.D_SHOW_SIZE_COLUMN.toString(), s.isShowSizeColumn());
		prefs.setValue(PrefKey.D_USE_COPY_DATE.toString(), s.isUseCopyDate());
		prefs.setValue(PrefKey.I_EXPAND_ACTIONS.toString(), s.isExpandImageActions());
		prefs.setValue(PrefKey.I_EXPAND_INFO.toString(), s.isExpandImageInfo());
		prefs.setValue(PrefKey.I_SHOW_PANNER.toString(), s.isShowImagePanner());
		prefs.setValue(PrefKey.I_SHOW_SINGLE_PANNER.toString(), s.isShowSingleImagePanner());
		prefs.setValue(PrefKey.T_EXPAND_INLINE_INSPECTOR.toString(), s.isExpandInlineInspector());
		prefs.setValue(PrefKey.T_EXPAND_SETTINGS.toString(), s.isExpandTextSettings());
		// Header and footer texts are written exactly as the getters return them; the mapper does
		// no trimming or escaping on the way out.
		prefs.setValue(PrefKey.P_FOOTER_CENTER.toString(), s.getPrintFooterCenter());
		prefs.setValue(PrefKey.P_FOOTER_LEFT.toString(), s.getPrintFooterLeft());
		prefs.setValue(PrefKey.P_FOOTER_RIGHT.toString(), s.getPrintFooterRight());
		prefs.setValue(PrefKey.P_HEADER_CENTER.toString(), s.getPrintHeaderCenter());
		prefs.setValue(PrefKey.P_HEADER_LEFT.toString(), s.getPrintHeaderLeft());
		prefs.setValue(PrefKey.P_HEADER_RIGHT.toString(), s.getPrintHeaderRight());
		// Margins must be written with the type that load reads back through getFloat; the unit
		// string is written separately and is not used to scale these values.
		prefs.setValue(PrefKey.P_MARGIN_BOTTOM.toString(), s.getMarginBottom());
		prefs.setValue(PrefKey.P_MARGIN_LEFT.toString(), s.getMarginLeft());
		prefs.setValue(PrefKey.P_MARGIN_RIGHT.toString(), s.getMarginRight());
		prefs.setValue(PrefKey.P_MARGIN_TOP.toString(), s.getMarginTop());
		prefs.setValue(PrefKey.P_MARGIN_UNIT.toString(), s.getMarginUnit());
		prefs.setValue(PrefKey.P_ORIENTATION.toString(), s.getPrintOrientation());
		prefs.setValue(PrefKey.P_PRINT_FOOTER.toString(), s.isPrintFooter());
		// Only setValue calls are made here and nothing persists the store, so writing the values
		// to disk is left to the caller.
		prefs.setValue(PrefKey.P_PRINT_HEADER.toString(), s.isPrintHeader());
	}
}
