/*
 * Supplies the plug-in's user-interface text. The first time the class is initialized,
 * NLS.initializeMessages fills the public static String fields from the message bundle whose base
 * name is this class's fully qualified name. Each field takes the value stored under the key
 * spelled exactly like its name. A second, independent ResourceBundle is loaded at the same time
 * for keys that callers build at runtime and so cannot match a field. Both loads happen once per
 * class loading, and afterwards the fields and the bundle are read without further loading.
 */
package com.garmedor.ui;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/**
 * Final, with a private constructor, so it only holds static strings. Extending NLS is what lets
 * initializeMessages assign these fields by reflection, which requires them to stay public, static
 * and non-final.
 */
public final class UIMessages extends NLS {

	/**
	 * The field name is the lookup key, so renaming a field without renaming its key in the
	 * message bundle, or the other way round, leaves that field unmatched.
	 */
	public static String BaseFiltersPrefPage_delete;

	public static String BaseFiltersPrefPage_edit;

	public static String BaseFiltersPrefPage_editFilter;

	public static String BaseFiltersPrefPage_new;

	public static String BaseFiltersPrefPage_newFilter;

	public static String BirdsEye_toolTip;

	public static String BrowseEntry_name;

    /**
     * Static initializers run in textual order, so this value is set before the static block at
     * the end of the class runs; moving that block above this line would hand initializeMessages a
     * null name. Here the value is "com.garmedor.ui.UIMessages", which NLS also uses as the base
     * name when it looks up the properties file in this package.
     */
    private static final String messagesClassName = UIMessages.class.getName();

    /**
     * Loaded with the default locale during class initialization. If no bundle with this base name
     * is found, getBundle throws MissingResourceException, the initialization of UIMessages fails,
     * and every field in the class becomes unusable with it.
     */
    private static ResourceBundle constructedKeysBundle = ResourceBundle.getBundle("com.garmedor.ui.ConstructedUIMessages");

    /**
     * Returns the one bundle loaded at class initialization rather than loading a new one, so
     * repeated calls cost nothing and all callers share the same locale choice. A key absent from
     * it makes ResourceBundle.getString throw MissingResourceException rather than return null, so
     * callers building keys must only produce keys the bundle defines.
     */
    public static ResourceBundle getBundleForConstructedKeys() {
        return constructedKeysBundle;
    }

	/**
	 * Declared after the bundle fields, but the position has no effect on initialization order:
	 * these fields have no initializer and get their values only inside the closing static block.
	 */
	public static String CCombo_clearHistory;

	public static String CCombo_historyEmpty;

	public static String CCombo_menuItem;

	public static String CharsetChooser_autoDetect;

	public static String CharsetDialog_applyButton_label;

	public static String CharsetDialog_characterSet_label;

	public static String CharsetDialog_language_label;

	public static String CharsetDialog_title;

	public static String ClearHistoryAction_prompt;

	public static String ClearHistoryDialog_clear;

	public static String ClearHistoryDialog_clearSessions;

	public static String ClearHistoryDialog_clearUris;

	public static String ClearHistoryDialog_favorites;

	public static String ClearHistoryDialog_title;

	/**
	 * Filter entries come in pairs, an _extension key and a _name key, kept as separate strings so
	 * the file pattern and its label can be translated independently.
	 */
	public static String Common_allFilesFilter_extension;

	public static String Common_allFilesFilter_name;

	public static String Common_estimatingWork;

	public static String Common_hint;

	public static String Common_hintApp;

	public static String Common_hintEdit;

	public static String CompareEditorHelper_saveDialogTitle;

	public static String ComparisonSummary_added;

	public static String ComparisonSummary_conflicting;

	public static String ComparisonSummary_deleted;

	public static String ComparisonSummary_different;

	public static String ComparisonSummary_same;

	public static String ComparisonSummary_threeWayDescription;

	public static String ComparisonSummary_twoWayDescription;

	public static String ComparisonSummaryDialog_htmlFiles_extension;

	public static String ComparisonSummaryDialog_htmlFiles_name;

	public static String ComparisonSummaryDialog_name;

	public static String CompositeEditor_error_invalidInput;

	public static String CompositeEditor_title_three_way;

	public static String CompositeEditor_title_two_way;

	public static String ContentAssistHandler_historyTip;

	public static String ContentType_binary;

	public static String ContentType_text;

	public static String CopyFromAction_contents_menuItem_label;

	public static String CopyFromAction_selected_menuItem_label;

	public static String CreatePatchAction_performingTotalWork;

	public static String CreatePatchDialog_format;

	public static String CreatePatchDialog_okButton_label;

	public static String CreatePatchDialog_postContextLineCount;

	public static String CreatePatchDialog_preContextLineCount;

	public static String CreatePatchDialog_title;

	public static String GarmeDor_copyFromLeft;

	public static String GarmeDor_copyFromLeftToolTip;

	public static String GarmeDor_copyFromRight;

	public static String GarmeDor_copyFromRightToolTip;

	public static String GarmeDorFileDialog_saveTitle;

	public static String GarmeDorFileDialog_selectTitle;

	public static String GarmeDorMultiViewer_structureView;

	public static String DifferenceImage_toolTipText;

	public static String EclipseResourceFactory_warning_exception_message;

	public static String Editor_FindIncremental_reverse_name;

	public static String ExportImportAction_dwsFiles_extension;

	public static String ExportImportAction_dwsFiles_name;

	public static String FileDialog_after;

	public static String FileDialog_delimiter;

	public static String FileDialog_encoding;

	public static String FileDialog_leaveAsIs;

	public static String FileDialog_openInBrowser;

	public static String FileDialogFilters_cppFilesFilter_extension;

	public static String FileDialogFilters_cppFilesFilter_name;

	public static String FileDialogFilters_cppIncludeFilesFilter_extension;

	public static String FileDialogFilters_cppIncludeFilesFilter_name;

	public static String FileDialogFilters_cppSourceFilesFilter_extension;

	public static String FileDialogFilters_cppSourceFilesFilter_name;

	public static String FileDialogFilters_csharpSourceFilesFilter_extension;

	public static String FileDialogFilters_csharpSourceFilesFilter_name;

	public static String FileDialogFilters_definitionFilesFilter_extension;

	public static String FileDialogFilters_definitionFilesFilter_name;

	public static String FileDialogFilters_interfaceDefFilesFilter_extension;

	public static String FileDialogFilters_interfaceDefFilesFilter_name;

	public static String FileDialogFilters_javaFilesFilter_extension;

	public static String FileDialogFilters_javaFilesFilter_name;

	public static String FileDialogFilters_macroFilesFilter_extension;

	public static String FileDialogFilters_macroFilesFilter_name;

	public static String FileDialogFilters_resourceFIlesFilter_extension;

	public static String FileDialogFilters_resourceFIlesFilter_name;

	public static String FileDialogFilters_scriptFilesFilter_extension;

	public static String FileDialogFilters_scriptFilesFilter_name;

	public static String FileDialogFilters_textFilesFilter_extension;

	public static String FileDialogFilters_textFilesFilter_name;

	public static String FileDialogFilters_vjavaFilesFilter_extension;

	public static String FileDialogFilters_vjavaFilesFilter_name;

	public static String FileDialogFilters_webFilesFilter_extension;

	public static String FileDialogFilters_webFilesFilter_name;

	public static String FileSystemBrowseEntry_readOnly;

	public static String GeneralPreferencePageCustomization_automaticallyCheckForUpdates;

	public static String HeaderFooterPrintOperation_calculatingPageCount;

	public static String HeaderFooterPrintOperation_printing;

	public static String IVCManager_error_openFileComparison;

	public static String IVCManager_error_openFolderComparison;

	public static String LicensedAction_availableIn_one;

	public static String LicensedAction_availableIn_two;

	public static String MergeController_globalPropertyChangeNotConsumed;

	public static String MergeController_ioError_fileType;

	public static String MergeController_ioError_foundInHistory;

	public static String MergeController_sessionPropertyChangeNotConsumed;

	public static String MergeOperation_add;

	public static String MergeOperation_delete;

	public static String MergeOperation_replace;

	public static String MergeViewer_and;

	public static String MergeViewer_fileStorageRemovedMessage;

	public static String MergeViewer_folderStorageRemovedMessage;

	public static String MergeViewer_introductoryMessage;

	public static String MergeViewer_ResourceAttributeDialogBox_message;

	public static String MergeViewer_ResourceAttributeDialogBox_title;

	public static String MoveFromAction_contents_menuItem_label;

	public static String MoveFromAction_selected_menuItem_label;

	public static String OpenInNewWindowAction_errorTitle;

	public static String OpenInNewWindowAction_text;

	public static String OpenInNewWindowAction_toolTip;

	public static String OrganizeSessionsDialog_Buttons_delete;

	public static String OrganizeSessionsDialog_Buttons_files;

	public static String OrganizeSessionsDialog_Buttons_folders;

	public static String OrganizeSessionsDialog_Buttons_rename;

	public static String OrganizeSessionsDialog_title;

	public static String PageSetupDialog_1stFileName;

	public static String PageSetupDialog_1stFileNameAndPath;

	public static String PageSetupDialog_2ndFileName;

	public static String PageSetupDialog_2ndFileNameAndPath;

	public static String PageSetupDialog_3rdFileName;

	public static String PageSetupDialog_3rdFileNameAndPath;

	public static String PageSetupDialog_bottom;

	public static String PageSetupDialog_center;

	public static String PageSetupDialog_centimeters;

	public static String PageSetupDialog_dateTime;

	public static String PageSetupDialog_footer;

	public static String PageSetupDialog_header;

	public static String PageSetupDialog_headerFooter;

	public static String PageSetupDialog_inches;

	public static String PageSetupDialog_landscape;

	public static String PageSetupDialog_left;

	public static String PageSetupDialog_margins;

	public static String PageSetupDialog_orientation;

	public static String PageSetupDialog_pageNumber;

	public static String PageSetupDialog_pageNumberOfTag;

	public static String PageSetupDialog_pageNumberTag;

	public static String PageSetupDialog_portrait;

	public static String PageSetupDialog_preview;

	public static String PageSetupDialog_printPreview;

	public static String PageSetupDialog_right;

	public static String PageSetupDialog_top;

	public static String PageSetupDialog_typeText;

	public static String PrintPreviewWindow_close;

	public static String PrintPreviewWindow_nextPage;

	public static String PrintPreviewWindow_previousPage;

	public static String PrintPreviewWindow_printInProgress;

	public static String PrintPreviewWindow_zoomIn;

	public static String PrintPreviewWindow_zoomOut;

	public static String ProductRegistrationDialog_licenseValidated;

	public static String ProductRegistrationDialog_message;

	public static String ProductRegistrationDialog_subTitle;

	public static String ProductRegistrationDialog_title;

	public static String ProductRegistrationException_invalidLicense;

	/**
	 * Even this address is read from the message bundle, so it can differ per locale like any
	 * other text here.
	 */
	public static String ProductRegistrationHelper_buyNowURL;

	public static String ProductRegistrationHelper_defaultButtonText_continue;

	public static String ProductRegistrationHelper_defaultButtonText_exit;

	public static String ProductRegistrationHelper_defaultButtonText_start;

	public static String ProductRegistrationHelper_reminderMessage;

	public static String ProductRegistrationReminderDialog_buyNow;

	public static String ProductRegistrationReminderDialog_title;

	public static String ProductRegistrationReminderDialog_unlockNow;

	public static String RefreshFromStorageQuestion_text_multipleFiles;

	public static String RefreshFromStorageQuestion_text_multipleFolders;

	public static String RefreshFromStorageQuestion_text_singleFile;

	public static String RefreshFromStorageQuestion_text_singleFolder;

	public static String ReportAction_dialogTitle;

	public static String ReportAction_linkedLabel;

	public static String ReportAction_okButton_label;

	public static String ReportAction_performingTotalWork;

	public static String Role_ancestor;

	public static String Role_first;

	public static String Role_second;

	public static String SessionPrefDialog_Buttons_export;

	public static String SessionPrefDialog_Buttons_import;

	public static String SessionPreferenceDialog_shellText;

	public static String SessionTree_earlier;

	public static String SessionTree_favoriteToolTip;

	public static String SessionTree_searchToolTip;

	public static String SessionTree_today;

	public static String SessionTree_yesterday;

	public static String Shared_copy;

	public static String Shared_error_outOfMemory;

	public static String Shared_error_outOfMemoryTitle;

	public static String Shared_file;

	public static String Shared_folder;

	public static String Shared_page;

	public static String Shared_pageNumberOf;

	public static String Shared_pageSetup;

	public static String Shared_print;

	public static String Shared_saveAs;

	public static String Shared_selectAll;

	/**
	 * Singular and plural wordings are separate keys, and nothing in this class chooses between
	 * them; that choice is left to the code that reads them.
	 */
	public static String SummaryPanel_addition;

	public static String SummaryPanel_additions;

	public static String SummaryPanel_conflict;

	public static String SummaryPanel_conflicts;

	public static String SummaryPanel_deletion;

	public static String SummaryPanel_deletions;

	public static String SummaryPanel_diff;

	public static String SummaryPanel_diffs;

	public static String SwapAction_menuItem_label;

	public static String TagEntry_insertTag;

	public static String TreeFilterManager_clearToolTip;

	public static String UpgradeLicenseAction_text;

	public static String UpgradeLicenseAction_toolTip;

	// Prevent instantiation
	private UIMessages() {
	}
	
	static {
        // Runs last among the static initializers, after messagesClassName and
        // constructedKeysBundle are set. It reads the properties file and writes into every field
        // that has a matching key. Any read of a field first triggers class initialization, so
        // this block has always run before a caller sees a value.
        NLS.initializeMessages(messagesClassName, UIMessages.class);
    }
}
