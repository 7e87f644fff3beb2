/*
 * Holds the UI message texts as public static String fields that the static block fills once, on
 * first use of the class, by handing the class to NLS.initializeMessages; it then loads a second
 * ResourceBundle, whose base name is built from the class's package and simple names, and
 * constructedKeyBundle returns that bundle. Callers read the fields directly and, where a text
 * takes arguments, pass it to NLS.bind, as FileSystemUriChooser does for its read-only tooltip.
 * After the static block the fields are ordinary mutable statics and the bundle reference does not
 * change. The private constructor means the class has no instances, so all its state is static.
 */
package com.garmedor.ui;

import com.norvabex.ClassUtil;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/** This class holds the translatable messages for the com.garmedor.ui.* packages.
 */
public final class UIMsg
  extends NLS
{
  // MEMBERS
  public static String AboutDlg_company;
  /**
   * Each public static String field here is filled by NLS from the properties entry whose key
   * matches the field name exactly, case included. A field with no matching key gets NLS's
   * missing-message text instead of staying null, and a key with no field is assigned nowhere.
   * Fields must stay public, static, non-final Strings or NLS skips them.
   */
  public static String AboutDlg_copyToClipboard;
  /**
   * Reading this or any other field from another class starts UIMsg's initialization first, so an
   * outside reader gets the loaded text or an initialization error, never the null the field holds
   * before the static block runs.
   */
  public static String AboutDlg_email;
  public static String AboutDlg_licensedTo;
  public static String AboutDlg_licenseKey;
  public static String AboutDlg_licenseId;
  public static String AboutDlg_licenseDeactivated;
  public static String AboutDlg_productInfo;
  public static String AboutDlg_productInfoFree;
  public static String AboutDlg_productInfoNoEdition;
  public static String AboutDlg_remainingDays;
  /**
   * If two threads first touch UIMsg at the same time, the JVM makes the second wait until the
   * static block has finished, so no thread reads a half-filled set of fields.
   */
  public static String AboutDlg_trial;
  /**
   * The field holds the property text as written; any argument placeholder in it is left for the
   * code that shows the message to fill in.
   */
  public static String AboutDlg_trialDaysLeft;
  public static String AboutDlg_trialDaysLeftThenFree;
  public static String AboutDlg_trialEnded;
  public static String AboutDlg_trialThenFree;
  public static String ActionStrip_moreActions;
  public static String AddonException_invalidKey;
  public static String AddonInfoDlg_emailMe;
  public static String AddonInfoDlg_installNew;
  public static String AddonInfoDlg_msg;
  public static String AddonInfoDlg_msgMas;
  public static String AddonInfoDlg_personalize;
  public static String AddonInfoDlg_subTitle;
  public static String AddonInfoDlg_title;
  public static String AddonInfoDlg_validated;
  /**
   * URL values load like any other message, so a translated properties file can give a locale a
   * different address.
   */
  public static String AddonInfoUtil_buyNowURL;
  public static String AddonInfoUtil_buyOroURL;
  public static String AddonInfoUtil_buyProURL;
  public static String AddonInfoUtil_getFreeURL;
  public static String AddonInfoUtil_continue;
  public static String AddonInfoUtil_launch;
  public static String AddonInfoUtil_quit;
  public static String AddonInfoUtil_reminder;
  public static String AddonInfoUtil_reminderEnded;
  public static String AddonParam_email;
  public static String AddonParam_emailMe;
  public static String AddonParam_firm;
  public static String AddonParam_key;
  public static String AddonParam_name;
  /**
   * Being public and not final, this field can be assigned by any code; every later reader then
   * gets the new text, and nothing in this class loads the original again.
   */
  public static String Alerts_fileStgRemoved;
  public static String Alerts_folderStgRemoved;
  public static String Alerts_introTip;
  public static String Alerts_ioErrorFile;
  public static String Alerts_resourceMismatch;
  public static String BaseFiltersPrefPage_delete;
  public static String BaseFiltersPrefPage_description;
  public static String BaseFiltersPrefPage_expression;
  public static String BaseFiltersPrefPage_edit;
  public static String BaseFiltersPrefPage_editFilter;
  public static String BaseFiltersPrefPage_new;
  public static String BaseFiltersPrefPage_newFilter;
  public static String BirdsEye_toolTip;
  public static String ClearHistoryAction_prompt;
  public static String ClearHistoryDlg_clear;
  public static String ClearHistoryDlg_clearCompHistory;
  public static String ClearHistoryDlg_clearHistory;
  public static String ClearHistoryDlg_clearUriHistory;
  public static String ClearHistoryDlg_favorites;
  public static String CompareAs_binary;
  public static String CompareAs_images;
  public static String CompareAs_menu;
  public static String CompareAs_text;
  public static String CompareEditorHelper_saveDialogTitle;
  public static String CompareSummary_description;
  public static String CompareSummaryAction_text;
  public static String CompareSummaryAction_toolTipText;
  public static String CompareSummaryDlg_fileName;
  public static String CompareSummaryDlg_htmlFiles_name;
  public static String CompareSummaryDlg_name;
  public static String CompositeEditor_title2way;
  public static String CompositeEditor_title2wayQuotes;
  public static String CompositeEditor_title3way;
  public static String CompositeEditor_title3wayQuotes;
  /** The set of keys added to the resource bundle by the utility. */
  private static ResourceBundle constructedKeys;
  /**
   * The private ResourceBundle declared just above sits among the message fields, but NLS does not
   * fill it because it is not public; only the static block below sets it.
   */
  public static String ContentAssistHandler_historyTip;
  public static String ContentType_binary;
  public static String ContentType_text;
  public static String CopyAction_contents_label;
  public static String CopyAction_selected_label;
  public static String CopyMenuAction_text;
  public static String CopyMenuAction_toolTipText;
  public static String CopyMoveAction_text;
  public static String CreatePatchAction_performingTotalWork;
  public static String CreatePatchDlg_format;
  public static String CreatePatchDlg_postContextLineCount;
  public static String CreatePatchDlg_preContextLineCount;
  public static String CreatePatchDlg_title;
  public static String CreateReportHtmlAction_text;
  public static String CreateReportHtmlAction_toolTipText;
  public static String CreateReportJsonAction_text;
  public static String CreateReportJsonAction_toolTipText;
  public static String CreateReportPatchAction_text;
  public static String CreateReportPatchAction_toolTipText;
  public static String NorvabexHomeAction_text;
  public static String DiffView_and;
  public static String DiffView_ResourceAttrDlgBox_msg;
  public static String DiffView_ResourceAttrDlgBox_title;
  public static String DWHomeAction_text;
  public static String Editor_FindIncremental_reverse_name;
  public static String EncodingChooser_autoDetect;
  /**
   * This _extension field and the _name field after it are loaded as two separate keys, so a
   * properties file that lacks one still fills the other.
   */
  public static String ExportImportAction_dwsFiles_extension;
  public static String ExportImportAction_dwsFiles_name;
  public static String FileComparisonTopAction_text;
  public static String FileDialogEx_saveTitle;
  public static String FileDialogEx_selectTitle;
  public static String FileDialogExtension_addTrustedPath;
  public static String FileDlg_after;
  /**
   * Most FileDlg fields from here on come as an _extension field followed by a _name field for one
   * kind of file, with single fields such as FileDlg_encoding between them; each field of a pair
   * needs its own key in every properties file.
   */
  public static String FileDlg_cppFiles_extension;
  public static String FileDlg_cppFiles_name;
  public static String FileDlg_cppIncludeFiles_extension;
  public static String FileDlg_cppIncludeFiles_name;
  public static String FileDlg_cppSourceFiles_extension;
  public static String FileDlg_cppSourceFiles_name;
  public static String FileDlg_csharpSourceFiles_extension;
  public static String FileDlg_csharpSourceFiles_name;
  public static String FileDlg_definitionFiles_extension;
  public static String FileDlg_definitionFiles_name;
  public static String FileDlg_encoding;
  public static String FileDlg_interfaceDefFiles_extension;
  public static String FileDlg_interfaceDefFiles_name;
  public static String FileDlg_javaFiles_extension;
  public static String FileDlg_javaFiles_name;
  public static String FileDlg_leaveAsIs;
  public static String FileDlg_lineEnding;
  public static String FileDlg_macroFiles_extension;
  public static String FileDlg_macroFiles_name;
  public static String FileDlg_openInBrowser;
  public static String FileDlg_resourceFiles_extension;
  public static String FileDlg_resourceFiles_name;
  public static String FileDlg_scriptFiles_extension;
  public static String FileDlg_scriptFiles_name;
  public static String FileDlg_textFiles_extension;
  public static String FileDlg_textFiles_name;
  public static String FileDlg_vjavaFiles_extension;
  public static String FileDlg_vjavaFiles_name;
  public static String FileDlg_webFiles_extension;
  public static String FileDlg_webFiles_name;
  /**
   * FileSystemUriChooser.showReadOnlyIndicator uses this text only when its caller passes a null
   * or empty tooltip, binding it with NLS.bind to one argument, the lowercased toString of the
   * chooser's type(). For example, a type whose toString gives ABC passes abc, which replaces a
   * {0} placeholder in the loaded text; a text without a placeholder comes back unchanged.
   */
  public static String FileSystemUriChooser_ttReadOnly;
  public static String FileSystemUriChooser_ttSnapshot;
  public static String FolderComparisonTopAction_text;
  /**
   * Renaming a field means renaming its key in the base properties file and in every translated
   * one, because the compiler checks Java references to the field but not the keys in those files.
   */
  public static String DefaultPrefAction_text;
  public static String DefaultPrefDlg_shellText;
  public static String AllDisplayPrefPage_commonScrollbar;
  public static String AllDisplayPrefPage_syncHScroll;
  public static String AllDisplayPrefPage_syncVScroll;
  public static String AllPrefPage_followSymlinks;
  public static String AllPrefPage_useOptimalDifferencer;
  public static String FolderDisplayPrefPage_absoluteTime;
  public static String FolderDisplayPrefPage_listFoldersFirst;
  public static String FolderFiltersPrefPage_action;
  public static String FolderFiltersPrefPage_target;
  public static String FolderPrefPage_byContent;
  public static String FolderPrefPage_ignoreDaylight;
  public static String FolderPrefPage_ignoreTimezone;
  public static String TextDisplayPrefPage_highlightCurrentLine;
  public static String TextDisplayPrefPage_showLineNumbers;
  public static String TextDisplayPrefPage_useSingleLine;
  public static String TextPrefPage_allowReadonlyEdit;
  public static String TextPrefPage_breakAtPosition;
  public static String TextPrefPage_breakAtPositionOn;
  public static String TextPrefPage_changeAlerts;
  public static String TextPrefPage_deleteAlerts;
  public static String GeneralPrefPageCustomization_autoUpdateCheck;
  public static String GeneralPrefPageExtension_configLog;
  public static String GeneralPrefPageExtension_dlgSubTitle;
  public static String GeneralPrefPageExtension_findUpdates;
  public static String LicenseException_licInvalid;
  public static String GeneralPrefPage_autoUpdate;
  public static String GeneralPrefPage_chimeOnAlert;
  public static String GeneralPrefPage_clearLogs;
  public static String GeneralPrefPage_clearLogsMsg;
  public static String GeneralPrefPage_clearPwds;
  public static String GeneralPrefPage_clearPwdsMsg;
  public static String GeneralPrefPage_configLogger;
  public static String GeneralPrefPage_dlgSubTitle;
  public static String GeneralPrefPage_explicitMode;
  public static String GeneralPrefPage_historySize;
  public static String GeneralPrefPage_launchMruSession;
  public static String GeneralPrefPage_passiveMode;
  public static String GeneralPrefPage_showIntroAlert;
  public static String GeneralPrefPage_resetState;
  public static String GeneralPrefPage_resetStateMsg;
  public static String GeneralPrefPage_restart;
  public static String GeneralPrefPage_userDirIsRoot;
  public static String GeneralPrefPage_themeLabel;
  public static String GeneralPrefPage_themeAuto;
  /**
   * NLS.bind builds a new string on each call and leaves the field holding the text as loaded, so
   * one field can be bound with different arguments from several places.
   */
  public static String HeaderFooterPrintOp_calculating;
  public static String HeaderFooterPrintOp_printing;
  public static String HistoryTree_deleteToolTip;
  public static String HistoryTree_earlier;
  public static String HistoryTree_favoriteToolTip;
  public static String HistoryTree_renameToolTip;
  public static String HistoryTree_searchToolTip;
  public static String HistoryTree_today;
  public static String HistoryTree_yesterday;
  /**
   * NLS matches fields by name, not by position, so entries out of alphabetical order like these
   * are filled the same way.
   */
  public static String ActivateV3Action_text;
  public static String ActivateV3Action_toolTip;
  public static String ActivateV3Dlg_activate;
  public static String ActivateV3Dlg_activated;
  public static String ActivateV3Dlg_keptPaid;
  public static String ActivateV3Dlg_code;
  public static String ActivateV3Dlg_current;
  public static String ActivateV3Dlg_currentNoEmail;
  public static String ActivateV3Dlg_currentDeactivated;
  public static String ActivateV3Dlg_email;
  public static String ActivateV3Dlg_errClassicKey;
  public static String ActivateV3Dlg_errClassicKeyBack;
  public static String ActivateV3Dlg_errEmailAsCode;
  public static String ActivateV3Dlg_errInvalid;
  public static String ActivateV3Dlg_errRequest;
  public static String ActivateV3Dlg_errLimit;
  public static String ActivateV3Dlg_errMalformed;
  public static String ActivateV3Dlg_errNetwork;
  public static String ActivateV3Dlg_errOtherPlatform;
  public static String ActivateV3Dlg_errRateLimited;
  public static String ActivateV3Dlg_errUnavailable;
  public static String ActivateV3Dlg_haveCode;
  public static String ActivateV3Dlg_msg;
  public static String ActivateV3Dlg_note;
  public static String ActivateV3Dlg_existingKey;
  public static String ActivateV3Dlg_notAvailable;
  public static String ActivateV3Dlg_title;
  public static String ActivateV3Dlg_working;
  public static String InstallLicenseAction_text;
  public static String InstallLicenseAction_textMas;
  public static String InstallLicenseAction_toolTip;
  public static String InstallLicenseAction_toolTipMas;
  public static String LicenseSoftRecall_deactivatedTitle;
  public static String LicenseSoftRecall_deactivatedMessage;
  public static String V3Revocation_message;
  public static String LicensedAction_availableIn_one;
  public static String LicensedAction_availableIn_two;
  public static String LoadScriptAction_scriptFiles_extension;
  public static String LoadScriptAction_scriptFiles_name;
  public static String MenuCombo_clearHistory;
  public static String MenuCombo_historyEmpty;
  public static String MenuCombo_menuItem;
  public static String MergeArrow_gestureClick;
  public static String MergeArrow_gestureMod1Click;
  public static String MergeArrow_gestureMod1ShiftClick;
  public static String MergeArrow_gestureOrKey;
  public static String MergeArrow_toolTipText;
  public static String MergeOp_add;
  public static String MergeOp_delete;
  public static String MergeOp_replace;
  public static String MoveAction_contents_label;
  public static String MoveAction_selected_label;
  public static String MoveMenuAction_text;
  public static String MoveMenuAction_toolTipText;
  public static String MvcBoss_errOpenFileComparison;
  public static String MvcBoss_errOpenFolderComparison;
  public static String MvcBoss_errComparisonFailed;
  public static String MvcBoss_preparingComparison;
  /**
   * A field whose name has an upper-case part after the underscore, such as this one, still needs
   * the key spelled the same way in the properties file.
   */
  public static String NativeLibraryLoadFailure_Title;
  public static String NativeLibraryLoadFailure_Message;
  public static String NativeLibraryLoadFailure_MessageOther;
  public static String NextEditAction_text;
  public static String NextEditAction_toolTipText;
  public static String OnlineHelpAction_text;
  public static String OpenAction_text;
  public static String OpenAction_textMB;
  public static String OpenAction_toolTipText;
  public static String OpenInNewWindowAction_errTitle;
  public static String OpenInNewWindowAction_text;
  public static String OpenInNewWindowAction_toolTip;
  public static String OpenRemoteAction_text;
  public static String OpenRemoteAction_toolTipText;
  public static String OrganizeHistoryDlg_btnDelete;
  public static String OrganizeHistoryDlg_btnDeleteAll;
  public static String OrganizeHistoryDlg_deleteAllFile;
  public static String OrganizeHistoryDlg_deleteAllFiles;
  public static String OrganizeHistoryDlg_deleteAllFolder;
  public static String OrganizeHistoryDlg_deleteAllFolders;
  public static String OrganizeHistoryDlg_deleteAllIsFavorite;
  public static String OrganizeHistoryDlg_deleteAllIncludesFavorite;
  public static String OrganizeHistoryDlg_deleteAllIncludesFavorites;
  public static String OrganizeHistoryDlg_deleteAllPrompt;
  public static String OrganizeHistoryDlg_deleteAllPromptMatching;
  public static String OrganizeHistoryDlg_btnFiles;
  public static String OrganizeHistoryDlg_btnFolders;
  public static String OrganizeHistoryDlg_btnRename;
  public static String OrganizeHistoryDlg_copyCreationTime;
  public static String OrganizeHistoryDlg_title;
  public static String PageSetupDlg_bottom;
  public static String PageSetupDlg_center;
  public static String PageSetupDlg_centimeters;
  public static String PageSetupDlg_footer;
  public static String PageSetupDlg_header;
  public static String PageSetupDlg_headerFooter;
  public static String PageSetupDlg_inches;
  public static String PageSetupDlg_landscape;
  public static String PageSetupDlg_left;
  public static String PageSetupDlg_margins;
  public static String PageSetupDlg_orientation;
  public static String PageSetupDlg_pgNum;
  public static String PageSetupDlg_portrait;
  public static String PageSetupDlg_preview;
  public static String PageSetupDlg_printPreview;
  public static String PageSetupDlg_right;
  public static String PageSetupDlg_tagDateTime;
  public static String PageSetupDlg_tagName;
  public static String PageSetupDlg_tagPath;
  public static String PageSetupDlg_tagPgNum;
  public static String PageSetupDlg_tagPgNumOfCount;
  public static String PageSetupDlg_top;
  public static String PageSetupDlg_typeText;
  public static String PreviousEditAction_text;
  public static String PreviousEditAction_toolTipText;
  public static String PrintPreviewWindow_close;
  public static String PrintPreviewWindow_nextPage;
  public static String PrintPreviewWindow_previousPage;
  public static String PrintPreviewWindow_printInProgress;
  public static String PrintPreviewWindow_zoomIn;
  public static String PrintPreviewWindow_zoomOut;
  public static String PurchaseAction_text;
  public static String RefreshFromStorageQuestion_text_multipleFiles;
  public static String RefreshFromStorageQuestion_text_multipleFolders;
  public static String RefreshFromStorageQuestion_text_singleFile;
  public static String RefreshFromStorageQuestion_text_singleFolder;
  public static String RegexAlert_invalidRegex;
  public static String ReportAction_dialogTitle;
  public static String ReportAction_linkedLabel;
  public static String ReportAction_okButton_label;
  public static String ReportAction_performingTotalWork;
  public static String Role_ancestor;
  public static String Role_first;
  public static String Role_modified;
  public static String Role_one;
  public static String Role_oneModified;
  public static String Role_ref;
  public static String Role_second;
  public static String Role_two;
  public static String Role_twoModified;
  public static String RunScriptAction_text;
  public static String RunScriptAction_toolTipText;
  public static String SaveAction_text;
  public static String SaveAction_toolTipText;
  public static String SaveAsAction_text;
  public static String SaveAsAction_toolTipText;
  public static String SaveAsRemoteAction_text;
  public static String SaveAsRemoteAction_toolTipText;
  public static String SaveRoleAction_text;
  public static String SaveRoleAction_toolTipText;
  public static String ScriptTopAction_text;
  public static String SecurePrefsUtil_stgModifiedText;
  public static String SelectEncodingDlg_apply;
  public static String SelectEncodingDlg_encodings;
  public static String SelectEncodingDlg_languages;
  public static String SelectEncodingDlg_title;
  public static String SessionPrefDlg_shellText;
  public static String ShowConsoleAction_hide;
  public static String ShowConsoleAction_show;
  public static String SnapshotFileDlg_createTitle;
  public static String SnapshotFileDlg_dwssFiles_extension;
  public static String SnapshotFileDlg_dwssFiles_name;
  public static String SnapshotFileDlg_info;
  public static String SnapshotFileDlg_openTitle;
  public static String SubmitFeedbackAction_text;
  public static String SubmitFeedbackAction_toolTip;
  /**
   * Singular and plural forms are separate keys; whoever reads the fields chooses between them,
   * not NLS.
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
  public static String SwapMenuAction_text;
  public static String SwapMenuAction_toolTipText;
  public static String SwapTopAction_text;
  public static String TagEntry_insertTag;
  public static String TreeFilterManager_clearToolTip;
  public static String TrialReminderDlg_buyNow;
  public static String TrialReminderDlg_buyOro;
  public static String TrialReminderDlg_buyPro;
  public static String TrialReminderDlg_getFree;
  public static String TrialReminderDlg_titleEnded;
  public static String GetClassicFreeAction_text;
  public static String TrialReminderDlg_install;
  public static String TrialReminderDlg_title;
  public static String UIUtil_confirmTitle;
  public static String UIUtil_outOfMemError;
  public static String UIUtil_restartLater;
  public static String UIUtil_restartNow;
  public static String UIUtil_restartTitle;
  public static String TooManyResourcesDialog_TitleNotLast;
  public static String TooManyResourcesDialog_MsgNotLast;
  public static String TooManyResourcesDialog_TitleLast;
  public static String TooManyResourcesDialog_MsgLast;
  // v3-migration dialogs and actions.
  public static String V3Gate_seeOffer;
  /**
   * The part of a name before the underscore only keeps related fields together for readers;
   * nothing in this class reads that prefix, so each field is looked up by its whole name.
   */
  public static String V3Gate_claim;
  public static String V3Gate_noticeIntro;
  public static String V3Gate_noticePriceHeld;
  public static String V3Gate_noticePercentHeld;
  public static String V3Gate_priceNow;
  public static String V3Gate_graceIntro;
  public static String V3Gate_gracePriceHeld;
  public static String V3Gate_gracePercentHeld;
  public static String V3Gate_graceSeeOffer;
  public static String V3Gate_graceOwed;
  public static String V3Gate_graceStartedTitle;
  public static String V3Gate_graceStartedMessage;
  public static String V3Gate_v2Title;
  public static String V3Gate_v2Message;
  public static String V3Gate_download2;
  public static String V3Gate_aboutKeyBridge;
  public static String V3Gate_aboutKeyGated;
  public static String V3Gate_invalidKeyV1;
  public static String V3Gate_keyDialogMessage;
  public static String UriChooser_name;
  public static String FileDrops_temporaryCopyTitle;
  public static String FileDrops_mailAttachmentTitle;
  public static String FileDrops_messagesAttachmentTitle;
  public static String FileDrops_dialogTitle;
  public static String FileDrops_someFailed;
  public static String FileDrops_allFailed;
  public static String FileDrops_timedOut;
  /**
   * New fields must have no initializer: static initializers run in textual order, so an
   * initializer on a field above the static block would be replaced by NLS, and one on a field
   * declared below the block would overwrite the loaded text.
   */
  public static String FileDrops_noFolder;

  /**
   * Runs once, when the class is first used, so every field read waits for it. If getBundle below
   * finds no bundle it throws MissingResourceException and class initialization fails; later use
   * of UIMsg then throws NoClassDefFoundError even though the messages were already loaded. If
   * ClassUtil returns the package and simple names, that bundle is
   * com.garmedor.ui.ConstructedUIMsg.
   */
  static
  {
    // Initialize the translatable message fields.
    Class<UIMsg> UIMsgClass = UIMsg.class;
    // Must come before any field is read, since until then every field is null. The properties
    // file is chosen for the default locale at this moment, falling back to the base file, and is
    // not reloaded if the locale changes afterwards.
    NLS.initializeMessages(UIMsgClass.getName(), UIMsgClass);

    // Initialize the set containing the keys added to the resource bundle by the utility.
    constructedKeys = ResourceBundle.getBundle(ClassUtil.getPackageName(UIMsgClass) + ".Constructed"
        + ClassUtil.getSimpleName(UIMsgClass));
  }


  /** @return The set of keys added to the resource bundle. */
  public static ResourceBundle constructedKeyBundle() { return(constructedKeys); }


  /** This private constructor prevents creating instances of this utility class. */
  private UIMsg() { /* Intentionally empty... */ }
}
