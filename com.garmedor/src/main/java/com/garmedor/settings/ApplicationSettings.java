/*
 * Holds a flat, mutable set of 69 application settings, grouped into general, history, apps,
 * layout and print sections, each starting at the default given in its field initializer. Callers
 * read and change values one at a time through paired getters and setters, which store whatever
 * they are given. The copy constructor and copy() produce an independent snapshot. Because equals
 * and hashCode cover every field, a caller can copy the settings, let the copy be edited, and
 * compare it with the original to see whether anything changed. A new field must be added to the
 * copy constructor, equals and hashCode together, or copies will drop it and comparisons will
 * ignore it.
 */
package com.garmedor.settings;

import java.util.Objects;

/**
 * Value object holding application-wide settings.
 */
public class ApplicationSettings {

    // App functionality
    private boolean checkForUpdates = true;
    private boolean canEmail = false;
    /**
     * The version strings start empty rather than null, so a fresh instance holds no null here.
     * Only a setter can store null, and equals and hashCode tolerate that through Objects.
     */
    private String updateDismissedVersion = "";
    private String updateLastSeenVersion = "";
    /**
     * Starts at 0L; this class never derives or updates the value itself and only keeps what
     * setUpdateLastCheckTime passes in.
     */
    private long updateLastCheckTime = 0L;
    /**
     * The two chime flags both default to true and are stored independently, so turning one off
     * leaves the other as it was.
     */
    private boolean chimeOnAlert = true;
    private boolean chimeOnFolderCompEnd = true;
    /**
     * Empty by default; the setter accepts any string, null included, and toString prints this
     * value between single quotes.
     */
    private String uiThemeSelection = "";
    private boolean showToolbarLabels = false;
    /**
     * Starts at 5, and nothing in this class counts it down or bounds it. The setter accepts zero
     * and negative values alike, so any lower limit has to be kept by the caller.
     */
    private int toolbarLabelHintsRemaining = 5;
    /**
     * Both sync flags and useCommonScrollbar start true and are written separately; setting one
     * never changes the others.
     */
    private boolean syncHorizontalScroll = true;
    private boolean syncVerticalScroll = true;
    private boolean useCommonScrollbar = true;
    private boolean showWelcomeOnStartup = true;
    private boolean launchMostRecentlyUsed = true;
    private boolean organizeFileSessions = false;
    /**
     * sendRegistrationInfo starts true and registrationDelivered starts false; no code here links
     * the two, so setting one leaves the other unchanged.
     */
    private boolean sendRegistrationInfo = true;
    private boolean registrationDelivered = false;
    /**
     * Starts empty; the copy constructor copies the reference, which still gives an independent
     * copy because String is immutable.
     */
    private String registrationDeviceId = "";
    /**
     * Kept as a plain long starting at 0L, with no range check on what the setter stores.
     */
    private long licenseStatusLastCheckMs = 0L;
    private boolean licenseStatusDisabled = false;
    private boolean showIntroAlert = true;

    // History
    private int maxHistorySize = 20;
    /**
     * Together with maxHistorySize above, these limits are plain ints defaulting to 20 and 16. The
     * setters accept zero or negative values, so code that sizes lists from them needs its own
     * lower bound.
     */
    private int maxUriHistoryCount = 16;
    /**
     * Of the five clear flags, only clearFavorites defaults to false; the other four start true.
     */
    private boolean clearFavorites = false;
    private boolean clearFileCompHistory = true;
    private boolean clearFileUriHistory = true;
    private boolean clearFolderCompHistory = true;
    private boolean clearFolderUriHistory = true;

    // Apps
    private boolean openReportInBrowser = true;
    private boolean linkedReports = true;
    private boolean defaultToLocal = true;
    private boolean allowReadOnlyEdit = true;
    private boolean enableChangeAlerts = true;
    private boolean enableDeleteAlerts = true;
    /**
     * confirmReplace is the only flag in this group that starts false; the other six default to
     * true.
     */
    private boolean confirmReplace = false;

    // Layout / panel collapse states
    private boolean expandFolderActions = false;
    private boolean expandFoldersOnEnd = false;
    private boolean expandFolderSettings = false;
    /**
     * The count and its on flag are separate fields, and no method here reads one when writing the
     * other. Turning the flag off leaves the count of 20 in place, and a copy carries both.
     */
    private int maxFileWindowCount = 20;
    private boolean maxFileWindowCountOn = true;
    private boolean showAttributesColumn = false;
    private boolean showDateCreatedColumn = false;
    private boolean showDateModifiedColumn = false;
    private boolean showDateOpenedColumn = false;
    private boolean showGroupColumn = false;
    private boolean showOwnerColumn = false;
    /**
     * Of the seven column flags, only showSizeColumn starts true.
     */
    private boolean showSizeColumn = true;
    private boolean useCopyDate = true;
    /**
     * Among the seven expand flags in this group, only expandImageInfo starts true; both panner
     * flags below also start true.
     */
    private boolean expandImageActions = false;
    private boolean expandImageInfo = true;
    private boolean showImagePanner = true;
    private boolean showSingleImagePanner = true;
    private boolean expandInlineInspector = false;
    private boolean expandTextSettings = false;

    // Print / Text
    private String printFooterCenter = "";
    /**
     * The six header and footer text fields all start empty, and a copy shares the same immutable
     * String objects.
     */
    private String printFooterLeft = "";
    private String printFooterRight = "";
    private String printHeaderCenter = "";
    private String printHeaderLeft = "";
    private String printHeaderRight = "";
    /**
     * The four margins default to 0.75 top and bottom and 0.50 left and right, and marginUnit
     * starts as "inch". The setters store any float, negative values and NaN included, and nothing
     * here converts between units.
     */
    private float marginBottom = 0.75f;
    private float marginLeft = 0.50f;
    private float marginRight = 0.50f;
    private float marginTop = 0.75f;
    private String marginUnit = "inch";
    /**
     * Stored as a bare int starting at 0; no constant or check in this class limits which values
     * it may hold.
     */
    private int printOrientation = 0;
    /**
     * printFooter and printHeader are stored apart from the header and footer text, so switching
     * either off keeps the text fields unchanged.
     */
    private boolean printFooter = true;
    private boolean printHeader = true;

    /**
     * Leaves every field at its initializer value, so any two instances built this way are equal
     * and have the same hash code.
     */
    public ApplicationSettings() {
        // defaults set via field initializers
    }

    // Copy constructor
    public ApplicationSettings(ApplicationSettings other) {
        // Copies all 69 fields one by one from other; passing null throws NullPointerException at
        // this first read, before any field is set. Every field is a primitive or a String, so the
        // new object shares no mutable state with other, and later setter calls on either leave
        // the other unchanged. A field left out of this list would keep its default in the copy,
        // and the copy would then not equal its source.
        this.checkForUpdates = other.checkForUpdates;
        this.canEmail = other.canEmail;
        this.updateDismissedVersion = other.updateDismissedVersion;
        this.updateLastSeenVersion = other.updateLastSeenVersion;
        this.updateLastCheckTime = other.updateLastCheckTime;
        this.chimeOnAlert = other.chimeOnAlert;
        this.chimeOnFolderCompEnd = other.chimeOnFolderCompEnd;
        this.uiThemeSelection = other.uiThemeSelection;
        this.showToolbarLabels = other.showToolbarLabels;
        this.toolbarLabelHintsRemaining = other.toolbarLabelHintsRemaining;
        this.syncHorizontalScroll = other.syncHorizontalScroll;
        this.syncVerticalScroll = other.syncVerticalScroll;
        this.useCommonScrollbar = other.useCommonScrollbar;
        this.showWelcomeOnStartup = other.showWelcomeOnStartup;
        this.launchMostRecentlyUsed = other.launchMostRecentlyUsed;
        this.organizeFileSessions = other.organizeFileSessions;
        this.sendRegistrationInfo = other.sendRegistrationInfo;
        this.registrationDelivered = other.registrationDelivered;
        this.registrationDeviceId = other.registrationDeviceId;
        this.licenseStatusLastCheckMs = other.licenseStatusLastCheckMs;
        this.licenseStatusDisabled = other.licenseStatusDisabled;
        this.showIntroAlert = other.showIntroAlert;
        this.maxHistorySize = other.maxHistorySize;
        this.maxUriHistoryCount = other.maxUriHistoryCount;
        this.clearFavorites = other.clearFavorites;
        this.clearFileCompHistory = other.clearFileCompHistory;
        this.clearFileUriHistory = other.clearFileUriHistory;
        this.clearFolderCompHistory = other.clearFolderCompHistory;
        this.clearFolderUriHistory = other.clearFolderUriHistory;
        this.openReportInBrowser = other.openReportInBrowser;
        this.linkedReports = other.linkedReports;
        this.defaultToLocal = other.defaultToLocal;
        this.allowReadOnlyEdit = other.allowReadOnlyEdit;
        this.enableChangeAlerts = other.enableChangeAlerts;
        this.enableDeleteAlerts = other.enableDeleteAlerts;
        this.confirmReplace = other.confirmReplace;
        this.expandFolderActions = other.expandFolderActions;
        this.expandFoldersOnEnd = other.expandFoldersOnEnd;
        this.expandFolderSettings = other.expandFolderSettings;
        this.maxFileWindowCount = other.maxFileWindowCount;
        this.maxFileWindowCountOn = other.maxFileWindowCountOn;
        this.showAttributesColumn = other.showAttributesColumn;
        this.showDateCreatedColumn = other.showDateCreatedColumn;
        this.showDateModifiedColumn = other.showDateModifiedColumn;
        this.showDateOpenedColumn = other.showDateOpenedColumn;
        this.showGroupColumn = other.showGroupColumn;
        this.showOwnerColumn = other.showOwnerColumn;
        this.showSizeColumn = other.showSizeColumn;
        this.useCopyDate = other.useCopyDate;
        this.expandImageActions = other.expandImageActions;
        this.expandImageInfo = other.expandImageInfo;
        this.showImagePanner = other.showImagePanner;
        this.showSingleImagePanner = other.showSingleImagePanner;
        this.expandInlineInspector = other.expandInlineInspector;
        this.expandTextSettings = other.expandTextSettings;
        this.printFooterCenter = other.printFooterCenter;
        this.printFooterLeft = other.printFooterLeft;
        this.printFooterRight = other.printFooterRight;
        this.printHeaderCenter = other.printHeaderCenter;
        this.printHeaderLeft = other.printHeaderLeft;
        this.printHeaderRight = other.printHeaderRight;
        this.marginBottom = other.marginBottom;
        this.marginLeft = other.marginLeft;
        this.marginRight = other.marginRight;
        this.marginTop = other.marginTop;
        this.marginUnit = other.marginUnit;
        this.printOrientation = other.printOrientation;
        this.printFooter = other.printFooter;
        this.printHeader = other.printHeader;
    }

    /**
     * Builds the result through the copy constructor, so it equals this instance right after the
     * call, but later changes to either are not seen by the other. For example, after copying and
     * setting a new theme on the copy, this object's getUiThemeSelection still returns the old
     * value.
     */
    public ApplicationSettings copy() {
        return new ApplicationSettings(this);
    }

    // ===== Getters / Setters =====

    public boolean isCheckForUpdates() { return checkForUpdates; }
    /**
     * Every setter in this class assigns its argument directly, with no validation and no
     * notification; checks on ranges, nulls or allowed values are left to the caller.
     */
    public void setCheckForUpdates(boolean v) { this.checkForUpdates = v; }

    public boolean isCanEmail() { return canEmail; }
    public void setCanEmail(boolean v) { this.canEmail = v; }

    public String getUpdateDismissedVersion() { return updateDismissedVersion; }
    public void setUpdateDismissedVersion(String v) { this.updateDismissedVersion = v; }

    public String getUpdateLastSeenVersion() { return updateLastSeenVersion; }
    public void setUpdateLastSeenVersion(String v) { this.updateLastSeenVersion = v; }

    public long getUpdateLastCheckTime() { return updateLastCheckTime; }
    /**
     * Any long is accepted, including 0L, which is also the default, so a stored zero looks the
     * same as a value never set.
     */
    public void setUpdateLastCheckTime(long v) { this.updateLastCheckTime = v; }

    public boolean isChimeOnAlert() { return chimeOnAlert; }
    public void setChimeOnAlert(boolean v) { this.chimeOnAlert = v; }

    public boolean isChimeOnFolderCompEnd() { return chimeOnFolderCompEnd; }
    public void setChimeOnFolderCompEnd(boolean v) { this.chimeOnFolderCompEnd = v; }

    public String getUiThemeSelection() { return uiThemeSelection; }
    public void setUiThemeSelection(String v) { this.uiThemeSelection = v; }

    public boolean isShowToolbarLabels() { return showToolbarLabels; }
    public void setShowToolbarLabels(boolean v) { this.showToolbarLabels = v; }

    public int getToolbarLabelHintsRemaining() { return toolbarLabelHintsRemaining; }
    /**
     * Accepts any int. For example, setting 0 and then -1 leaves -1 stored, and equals and
     * hashCode treat it like any other value.
     */
    public void setToolbarLabelHintsRemaining(int v) { this.toolbarLabelHintsRemaining = v; }

    public boolean isSyncHorizontalScroll() { return syncHorizontalScroll; }
    public void setSyncHorizontalScroll(boolean v) { this.syncHorizontalScroll = v; }

    public boolean isSyncVerticalScroll() { return syncVerticalScroll; }
    public void setSyncVerticalScroll(boolean v) { this.syncVerticalScroll = v; }

    public boolean isUseCommonScrollbar() { return useCommonScrollbar; }
    public void setUseCommonScrollbar(boolean v) { this.useCommonScrollbar = v; }

    public boolean isShowWelcomeOnStartup() { return showWelcomeOnStartup; }
    public void setShowWelcomeOnStartup(boolean v) { this.showWelcomeOnStartup = v; }

    public boolean isLaunchMostRecentlyUsed() { return launchMostRecentlyUsed; }
    public void setLaunchMostRecentlyUsed(boolean v) { this.launchMostRecentlyUsed = v; }

    public boolean isOrganizeFileSessions() { return organizeFileSessions; }
    public void setOrganizeFileSessions(boolean v) { this.organizeFileSessions = v; }

    public boolean isSendRegistrationInfo() { return sendRegistrationInfo; }
    public void setSendRegistrationInfo(boolean v) { this.sendRegistrationInfo = v; }

    public boolean isRegistrationDelivered() { return registrationDelivered; }
    public void setRegistrationDelivered(boolean v) { this.registrationDelivered = v; }

    public String getRegistrationDeviceId() { return registrationDeviceId; }
    public void setRegistrationDeviceId(String v) { this.registrationDeviceId = v; }

    public long getLicenseStatusLastCheckMs() { return licenseStatusLastCheckMs; }
    /**
     * Stores the long as given; like updateLastCheckTime, the default of 0L cannot be told apart
     * from an explicit zero.
     */
    public void setLicenseStatusLastCheckMs(long v) { this.licenseStatusLastCheckMs = v; }

    public boolean isLicenseStatusDisabled() { return licenseStatusDisabled; }
    public void setLicenseStatusDisabled(boolean v) { this.licenseStatusDisabled = v; }

    public boolean isShowIntroAlert() { return showIntroAlert; }
    public void setShowIntroAlert(boolean v) { this.showIntroAlert = v; }

    public int getMaxHistorySize() { return maxHistorySize; }
    public void setMaxHistorySize(int v) { this.maxHistorySize = v; }

    public int getMaxUriHistoryCount() { return maxUriHistoryCount; }
    /**
     * Takes any int, so a caller that passes 0 or a negative count gets exactly that back from the
     * getter.
     */
    public void setMaxUriHistoryCount(int v) { this.maxUriHistoryCount = v; }

    public boolean isClearFavorites() { return clearFavorites; }
    public void setClearFavorites(boolean v) { this.clearFavorites = v; }

    public boolean isClearFileCompHistory() { return clearFileCompHistory; }
    public void setClearFileCompHistory(boolean v) { this.clearFileCompHistory = v; }

    public boolean isClearFileUriHistory() { return clearFileUriHistory; }
    public void setClearFileUriHistory(boolean v) { this.clearFileUriHistory = v; }

    public boolean isClearFolderCompHistory() { return clearFolderCompHistory; }
    public void setClearFolderCompHistory(boolean v) { this.clearFolderCompHistory = v; }

    public boolean isClearFolderUriHistory() { return clearFolderUriHistory; }
    public void setClearFolderUriHistory(boolean v) { this.clearFolderUriHistory = v; }

    public boolean isOpenReportInBrowser() { return openReportInBrowser; }
    public void setOpenReportInBrowser(boolean v) { this.openReportInBrowser = v; }

    public boolean isLinkedReports() { return linkedReports; }
    public void setLinkedReports(boolean v) { this.linkedReports = v; }

    public boolean isDefaultToLocal() { return defaultToLocal; }
    public void setDefaultToLocal(boolean v) { this.defaultToLocal = v; }

    public boolean isAllowReadOnlyEdit() { return allowReadOnlyEdit; }
    public void setAllowReadOnlyEdit(boolean v) { this.allowReadOnlyEdit = v; }

    public boolean isEnableChangeAlerts() { return enableChangeAlerts; }
    public void setEnableChangeAlerts(boolean v) { this.enableChangeAlerts = v; }

    public boolean isEnableDeleteAlerts() { return enableDeleteAlerts; }
    public void setEnableDeleteAlerts(boolean v) { this.enableDeleteAlerts = v; }

    public boolean isConfirmReplace() { return confirmReplace; }
    public void setConfirmReplace(boolean v) { this.confirmReplace = v; }

    public boolean isExpandFolderActions() { return expandFolderActions; }
    public void setExpandFolderActions(boolean v) { this.expandFolderActions = v; }

    public boolean isExpandFoldersOnEnd() { return expandFoldersOnEnd; }
    public void setExpandFoldersOnEnd(boolean v) { this.expandFoldersOnEnd = v; }

    public boolean isExpandFolderSettings() { return expandFolderSettings; }
    public void setExpandFolderSettings(boolean v) { this.expandFolderSettings = v; }

    public int getMaxFileWindowCount() { return maxFileWindowCount; }
    /**
     * Changing the count does not touch maxFileWindowCountOn; the two are read and written
     * separately.
     */
    public void setMaxFileWindowCount(int v) { this.maxFileWindowCount = v; }

    public boolean isMaxFileWindowCountOn() { return maxFileWindowCountOn; }
    public void setMaxFileWindowCountOn(boolean v) { this.maxFileWindowCountOn = v; }

    public boolean isShowAttributesColumn() { return showAttributesColumn; }
    public void setShowAttributesColumn(boolean v) { this.showAttributesColumn = v; }

    public boolean isShowDateCreatedColumn() { return showDateCreatedColumn; }
    public void setShowDateCreatedColumn(boolean v) { this.showDateCreatedColumn = v; }

    public boolean isShowDateModifiedColumn() { return showDateModifiedColumn; }
    public void setShowDateModifiedColumn(boolean v) { this.showDateModifiedColumn = v; }

    public boolean isShowDateOpenedColumn() { return showDateOpenedColumn; }
    public void setShowDateOpenedColumn(boolean v) { this.showDateOpenedColumn = v; }

    public boolean isShowGroupColumn() { return showGroupColumn; }
    public void setShowGroupColumn(boolean v) { this.showGroupColumn = v; }

    public boolean isShowOwnerColumn() { return showOwnerColumn; }
    public void setShowOwnerColumn(boolean v) { this.showOwnerColumn = v; }

    public boolean isShowSizeColumn() { return showSizeColumn; }
    public void setShowSizeColumn(boolean v) { this.showSizeColumn = v; }

    public boolean isUseCopyDate() { return useCopyDate; }
    public void setUseCopyDate(boolean v) { this.useCopyDate = v; }

    public boolean isExpandImageActions() { return expandImageActions; }
    public void setExpandImageActions(boolean v) { this.expandImageActions = v; }

    public boolean isExpandImageInfo() { return expandImageInfo; }
    public void setExpandImageInfo(boolean v) { this.expandImageInfo = v; }

    public boolean isShowImagePanner() { return showImagePanner; }
    public void setShowImagePanner(boolean v) { this.showImagePanner = v; }

    public boolean isShowSingleImagePanner() { return showSingleImagePanner; }
    public void setShowSingleImagePanner(boolean v) { this.showSingleImagePanner = v; }

    public boolean isExpandInlineInspector() { return expandInlineInspector; }
    public void setExpandInlineInspector(boolean v) { this.expandInlineInspector = v; }

    public boolean isExpandTextSettings() { return expandTextSettings; }
    public void setExpandTextSettings(boolean v) { this.expandTextSettings = v; }

    public String getPrintFooterCenter() { return printFooterCenter; }
    public void setPrintFooterCenter(String v) { this.printFooterCenter = v; }

    public String getPrintFooterLeft() { return printFooterLeft; }
    public void setPrintFooterLeft(String v) { this.printFooterLeft = v; }

    public String getPrintFooterRight() { return printFooterRight; }
    public void setPrintFooterRight(String v) { this.printFooterRight = v; }

    public String getPrintHeaderCenter() { return printHeaderCenter; }
    public void setPrintHeaderCenter(String v) { this.printHeaderCenter = v; }

    public String getPrintHeaderLeft() { return printHeaderLeft; }
    public void setPrintHeaderLeft(String v) { this.printHeaderLeft = v; }

    public String getPrintHeaderRight() { return printHeaderRight; }
    public void setPrintHeaderRight(String v) { this.printHeaderRight = v; }

    public float getMarginBottom() { return marginBottom; }
    /**
     * Margin setters keep the float exactly. equals later compares it with Float.compare, so a
     * stored NaN still equals another NaN, while 0.0f and -0.0f count as different.
     */
    public void setMarginBottom(float v) { this.marginBottom = v; }

    public float getMarginLeft() { return marginLeft; }
    public void setMarginLeft(float v) { this.marginLeft = v; }

    public float getMarginRight() { return marginRight; }
    public void setMarginRight(float v) { this.marginRight = v; }

    public float getMarginTop() { return marginTop; }
    public void setMarginTop(float v) { this.marginTop = v; }

    public String getMarginUnit() { return marginUnit; }
    /**
     * Accepts any string or null; nothing here checks it against the margin values or a fixed list
     * of units.
     */
    public void setMarginUnit(String v) { this.marginUnit = v; }

    public int getPrintOrientation() { return printOrientation; }
    /**
     * Accepts any int, with no check against a fixed set of orientation values.
     */
    public void setPrintOrientation(int v) { this.printOrientation = v; }

    public boolean isPrintFooter() { return printFooter; }
    public void setPrintFooter(boolean v) { this.printFooter = v; }

    public boolean isPrintHeader() { return printHeader; }
    public void setPrintHeader(boolean v) { this.printHeader = v; }

    /**
     * Two settings objects are equal only when they have exactly the same runtime class and all 69
     * fields match, so an instance of a subclass never equals a plain ApplicationSettings.
     * Primitive fields use ==, the four margins use Float.compare, and the eleven String fields
     * use Objects.equals, which treats two nulls as equal but null and empty as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationSettings that = (ApplicationSettings) o;
        // Float.compare makes NaN equal to itself and keeps 0.0f apart from -0.0f, which matches
        // how the boxed floats hash in hashCode, so equal objects still get equal hashes. For
        // example, two copies that differ only in marginTop, 0.75f against 0.5f, return false at
        // that comparison.
        return checkForUpdates == that.checkForUpdates && canEmail == that.canEmail && updateLastCheckTime == that.updateLastCheckTime && chimeOnAlert == that.chimeOnAlert && chimeOnFolderCompEnd == that.chimeOnFolderCompEnd && showToolbarLabels == that.showToolbarLabels && toolbarLabelHintsRemaining == that.toolbarLabelHintsRemaining && syncHorizontalScroll == that.syncHorizontalScroll && syncVerticalScroll == that.syncVerticalScroll && useCommonScrollbar == that.useCommonScrollbar && showWelcomeOnStartup == that.showWelcomeOnStartup && launchMostRecentlyUsed == that.launchMostRecentlyUsed && organizeFileSessions == that.organizeFileSessions && sendRegistrationInfo == that.sendRegistrationInfo && registrationDelivered == that.registrationDelivered && licenseStatusLastCheckMs == that.licenseStatusLastCheckMs && licenseStatusDisabled == that.licenseStatusDisabled && showIntroAlert == that.showIntroAlert && maxHistorySize == that.maxHistorySize && maxUriHistoryCount == that.maxUriHistoryCount && clearFavorites == that.clearFavorites && clearFileCompHistory == that.clearFileCompHistory && clearFileUriHistory == that.clearFileUriHistory && clearFolderCompHistory == that.clearFolderCompHistory && clearFolderUriHistory == that.clearFolderUriHistory && openReportInBrowser == that.openReportInBrowser && linkedReports == that.linkedReports && defaultToLocal == that.defaultToLocal && allowReadOnlyEdit == that.allowReadOnlyEdit && enableChangeAlerts == that.enableChangeAlerts && enableDeleteAlerts == that.enableDeleteAlerts && confirmReplace == that.confirmReplace && expandFolderActions == that.expandFolderActions && expandFoldersOnEnd == that.expandFoldersOnEnd && expandFolderSettings == that.expandFolderSettings && maxFileWindowCount == that.maxFileWindowCount && maxFileWindowCountOn == that.maxFileWindowCountOn && showAttributesColumn == that.showAttributesColumn && showDateCreatedColumn == that.showDateCreatedColumn && showDateModifiedColumn == that.showDateModifiedColumn && showDateOpenedColumn == that.showDateOpenedColumn && showGroupColumn == that.showGroupColumn && showOwnerColumn == that.showOwnerColumn && showSizeColumn == that.showSizeColumn && useCopyDate == that.useCopyDate && expandImageActions == that.expandImageActions && expandImageInfo == that.expandImageInfo && showImagePanner == that.showImagePanner && showSingleImagePanner == that.showSingleImagePanner && expandInlineInspector == that.expandInlineInspector && expandTextSettings == that.expandTextSettings && Float.compare(marginBottom, that.marginBottom) == 0 && Float.compare(marginLeft, that.marginLeft) == 0 && Float.compare(marginRight, that.marginRight) == 0 && Float.compare(marginTop, that.marginTop) == 0 && printOrientation == that.printOrientation && printFooter == that.printFooter && printHeader == that.printHeader && Objects.equals(updateDismissedVersion, that.updateDismissedVersion) && Objects.equals(updateLastSeenVersion, that.updateLastSeenVersion) && Objects.equals(uiThemeSelection, that.uiThemeSelection) && Objects.equals(registrationDeviceId, that.registrationDeviceId) && Objects.equals(printFooterCenter, that.printFooterCenter) && Objects.equals(printFooterLeft, that.printFooterLeft) && Objects.equals(printFooterRight, that.printFooterRight) && Objects.equals(printHeaderCenter, that.printHeaderCenter) && Objects.equals(printHeaderLeft, that.printHeaderLeft) && Objects.equals(printHeaderRight, that.printHeaderRight) && Objects.equals(marginUnit, that.marginUnit);
    }

    /**
     * Feeds all 69 fields to Objects.hash, which boxes each one, so almost any setter call can
     * change the result. An instance used as a key in a hash-based map or set must not be changed
     * while stored there, or later lookups will miss it.
     */
    @Override
    public int hashCode() {
        // This field list must stay in step with equals. Leaving out a field that equals compares
        // still keeps the contract, but hashing a field that equals skips would give equal objects
        // different hashes.
        return Objects.hash(checkForUpdates, canEmail, updateDismissedVersion, updateLastSeenVersion, updateLastCheckTime, chimeOnAlert, chimeOnFolderCompEnd, uiThemeSelection, showToolbarLabels, toolbarLabelHintsRemaining, syncHorizontalScroll, syncVerticalScroll, useCommonScrollbar, showWelcomeOnStartup, launchMostRecentlyUsed, organizeFileSessions, sendRegistrationInfo, registrationDelivered, registrationDeviceId, licenseStatusLastCheckMs, licenseStatusDisabled, showIntroAlert, maxHistorySize, maxUriHistoryCount, clearFavorites, clearFileCompHistory, clearFileUriHistory, clearFolderCompHistory, clearFolderUriHistory, openReportInBrowser, linkedReports, defaultToLocal, allowReadOnlyEdit, enableChangeAlerts, enableDeleteAlerts, confirmReplace, expandFolderActions, expandFoldersOnEnd, expandFolderSettings, maxFileWindowCount, maxFileWindowCountOn, showAttributesColumn, showDateCreatedColumn, showDateModifiedColumn, showDateOpenedColumn, showGroupColumn, showOwnerColumn, showSizeColumn, useCopyDate, expandImageActions, expandImageInfo, showImagePanner, showSingleImagePanner, expandInlineInspector, expandTextSettings, printFooterCenter, printFooterLeft, printFooterRight, printHeaderCenter, printHeaderLeft, printHeaderRight, marginBottom, marginLeft, marginRight, marginTop, marginUnit, printOrientation, printFooter, printHeader);
    }

    /**
     * Prints only checkForUpdates, uiThemeSelection and showWelcomeOnStartup, so two instances
     * that differ in any other field give the same text. A null theme shows as 'null'. For
     * example, a default instance prints ApplicationSettings{checkForUpdates=true,
     * uiThemeSelection='', showWelcomeOnStartup=true}.
     */
    @Override
    public String toString() {
        return "ApplicationSettings{checkForUpdates=" + checkForUpdates + ", uiThemeSelection='" + uiThemeSelection + "', showWelcomeOnStartup=" + showWelcomeOnStartup + "}";
    }
}
