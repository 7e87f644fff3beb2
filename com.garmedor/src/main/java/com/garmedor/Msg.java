/*
 * Holds the application's localized UI text as public static String fields, which Eclipse NLS
 * fills from the locale-specific properties bundle when the class is first loaded. The static
 * initializer runs in two steps. First, NLS reflectively assigns every field whose name matches a
 * key. Second, a plain Java ResourceBundle is loaded and kept in a static field for lookups by key
 * string. Both sets of values are written once, during class initialization, and are shared by
 * every caller. Callers either read a field directly or ask constructedKeyBundle() for the second
 * bundle.
 */
package com.garmedor;

import com.norvabex.ClassUtil;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/** Access all UI text labels contained in a locale specific resource file. Only has static access to
 * the keys. The values are initialized by the NLS class when this class is loaded.
 * A second bundle, {@code Constructed<ClassName>} in the same package, is loaded alongside and
 * returned by {@code Msg.constructedKeyBundle()}. */
@SuppressWarnings({"null", "DuplicatedCode"})
public class Msg extends NLS {
	
	////////////////////////
	// Static fields
	////////////////////////
	
	/** Bundle loaded from {@code Constructed<ClassName>} next to this class. */
	private static ResourceBundle constructedKeys;
	
	// NLS matches each field name exactly against a key in the bundle, so renaming a field means
	// renaming its key in every locale file too. Each field must stay public, static and non-final
	// so that NLS can assign it reflectively during initializeMessages. Values containing
	// placeholders, such as the bind or format entries, are meant to be filled in with NLS.bind or
	// a similar formatter by the caller, not here.
	public static String AddonEdition_oro, AddonEdition_pro, AddonEdition_standard,
			AddonEdition_trial, AddonEdition_free, Capability_folderFileOps,
			Capability_folderSync, Capability_threeWay, Capability_scripting,
			Capability_alignFilters, Capability_remote, Capability_cloudStorage, Capability_layoutChoice,
			Capability_unavailable, AddonType_cmrlEnterprise, AddonType_cmrlSingle, AddonType_cmrlSite,
			AddonType_personal, AttributeFilter_archive, AttributeFilter_executable,
			AttributeFilter_hidden, AttributeFilter_readable, AttributeFilter_readonly,
			AttributeFilter_symlink, AttributeFilter_system, AttributeFilter_writable,
			Common_allFiles_extension, Common_allFiles_name, Common_copy, Common_create,
			Common_garmeDor, Common_err_Oom, Common_err_OomTitle, Common_estimatingWork, Common_file,
			Common_folder, Common_page, Common_pageNumberOf, Common_prefsGlobal, Common_prefsSession, Common_pageSetup, Common_print,
			Common_saveAs, Common_selectAll, Common_settings, Settings_back, Settings_dialogTitle, Settings_forward,
			Settings_help, Settings_newComparisonsHeader, Settings_searchHint, Settings_searchNone, Settings_searchNoneHere,
			Settings_searching, Settings_tabApplication, Settings_tabApplicationTip,
			Settings_tabComparisonBusyTip, Settings_tabComparisonTip, Settings_tabNewComparisons,
			Settings_tabNewComparisonsTip, CommonPrefsExpandable_excludeInclude, CompareFilesAction_textToolBar,
			CompareFoldersAction_textToolBar, ConsolePreferencePage_11, ConsolePreferencePage_12,
			ConsolePreferencePage_13, ConsolePreferencePage_Console_buffer_size__characters___2,
			ConsolePreferencePage_Console_settings, ConsolePreferencePage_console_width,
			ConsolePreferencePage_Console_width, ConsolePreferencePage_Limit_console_output_1,
			ConsolePreferencePage_Show__Console_View_when_there_is_program_error_3,
			ConsolePreferencePage_Show__Console_View_when_there_is_program_output_3,
			ConsolePreferencePage_Standard_Error__3, ConsolePreferencePage_Standard_In__4,
			ConsolePreferencePage_Standard_Out__2,
			ConsolePreferencePage_The_console_buffer_size_must_be_at_least_1000_characters__1,
			ConsolePreferencePage_Wrap_text_1,
			CopyLeftAction_text, CopyLeftAction_toolTip,
			CopyRightAction_text, CopyRightAction_toolTip,
			Criterion_newer, Criterion_older,
			DeltaKind_added, DeltaKind_changed, DeltaKind_conflicting, DeltaKind_deleted, DeltaKind_same,
			DiffDoc_dontSave, DiffDoc_save, DiffDoc_savePrompt,
			Differencer_comparing,
			DiffMethod_attributes, DiffMethod_bbb, DiffMethod_date, DiffMethod_permissions, DiffMethod_size,
			DiffMethod_ttAttributes, DiffMethod_ttBbb, DiffMethod_ttDate, DiffMethod_ttPermissions, DiffMethod_ttSize,
			DiffNode_nameFormat, DiffNode_noName,
			Doc_hint, Doc_untitled, DocType_archive, DocType_binary, DocType_ctArchive,
			DocType_ctBinary, DocType_ctHtml, DocType_ctImage, DocType_ctiWork, DocType_ctOffice,
			DocType_ctPdf, DocType_ctRtf, DocType_ctText, DocType_ctXml, DocType_folder, DocType_html,
			DocType_image, DocType_iwork, DocType_office, DocType_pdf, DocType_preview, DocType_script,
			DocType_text, DocType_unknown,
			FolderFilter_Action_align, FolderFilter_Action_exclude, FolderFilter_Action_include,
			FolderFilter_ReportTag_action, FolderFilter_ReportTag_enabled, FolderFilter_ReportTag_expression,
			FolderFilter_ReportTag_filter, FolderFilter_ReportTag_regexType, FolderFilter_ReportTag_target,
			FolderFilter_Target_both, FolderFilter_Target_files, FolderFilter_Target_folders,
			FolderFilter_Type_align, FolderFilter_Type_attribute, FolderFilter_Type_path,
			FolderFilter_Type_size, FolderFilter_Type_time,
			FolderResource_errCreate, FolderResource_errDelete, FolderResource_noPermission,
			HtmlReporter_folderFilters, HtmlReporter_noFolderFilters, HtmlReporter_noTextFilters,
			HtmlReporter_path, HtmlReporter_prefs, HtmlReporter_textFilters,
			InstallUpdateAction_text, InstallUpdateAction_toolTip,
			LicenseType_oro, LicenseType_pro, LicenseType_standard, LicenseType_trial,
			LocalResourceFactory_errNoResource,
			MergeNonConflictsAction_text, MergeNonConflictsAction_textToolBar, MergeNonConflictsAction_toolTipOSX,
			NextConflictAction_text, NextConflictAction_textToolBar, NextConflictAction_toolTip, NextConflictAction_toolTipOSX,
			NextDiffAction_text, NextDiffAction_textToolBar, NextDiffAction_toolTip,
			PreviousConflictAction_text, PreviousConflictAction_textToolBar,
			PreviousConflictAction_toolTip, PreviousConflictAction_toolTipOSX,
			PreviousDiffAction_text, PreviousDiffAction_textToolBar, PreviousDiffAction_toolTip,
			RangeDifferencerJob_comparing,
			RegexFilter_blankLines, RegexFilter_cppComments, RegexFilter_cvsComments,
			RegexFilter_ignoreEndings, RegexFilter_ignoreWhitespace, RegexFilter_Target_chars, RegexFilter_Target_lines,
			Reporter_Linked_allFiles, Reporter_Linked_changedFiles, Reporter_Linked_noFiles, Reporter_Linked_selectedFiles,
			SearchContributionItem_text, SearchContributionItem_toolTip,
			SizeFilter_expression, SizeFilter_Relation_larger, SizeFilter_Relation_smaller, SizeFilter_Unit_bytes,
			SizeFilter_Unit_gbytes, SizeFilter_Unit_kbytes, SizeFilter_Unit_mbytes, SizeFormatter_bind,
			StateBoss_readError,
			StructProp_attributes, StructProp_dateCreated, StructProp_dateModified, StructProp_dateOpened,
			StructProp_group, StructProp_name, StructProp_owner, StructProp_permissions, StructProp_size, StructProp_value,
			TextDiffSummary_blocks, TextDiffSummary_lines, TextDiffSummary_title,
			TextExtraction_forDocument, TextExtraction_details, TextExtraction_encrypted,
			TextExtraction_unsupportedFormat, TextExtraction_damaged, TextExtraction_tooLarge,
			TextExtraction_missingComponent, TextExtraction_outOfMemory, TextExtraction_failed,
			TextExtraction_noText,
			TextPrefPage_ignoreCharCase, TextPrefPage_ignoreCharCaseShort, TextPrefPage_ignoreLineEndings,
			TextPrefPage_ignoreLineEndingsShort, TextPrefPage_ignoreWhitespace, TextPrefPage_ignoreWhitespaceShort,
			Text_inlineDiffInspector, Text_inlineDiffInspectorCount, Text_inlineDiffInspectorCountPartial,
			TextPrefPage_showInlineDiffs,
			TextPrefPage_showInlineDiffsShort, TextPrefPage_showPseudoConflicts, TextPrefPage_showWhitespace,
			TextPrefPage_foldUnchangedRegions, TextPrefPage_wrapLines,
			TimeFilter_dispExpression, TimeFilter_dispExpressionAgo, TimeFilter_Relation_newer, TimeFilter_Relation_older,
			TimeFormatter_about, TimeFormatter_bind, TimeFormatter_bindDateTime,
			TimeFormatter_bindDays, TimeFormatter_bindHours, TimeFormatter_bindMinutes,
			TimeFormatter_bindMonths, TimeFormatter_bindYears,
			TimeFormatter_days, TimeFormatter_hours, TimeFormatter_millis,
			TimeFormatter_minutes, TimeFormatter_months, TimeFormatter_seconds,
			TimeFormatter_weeks, TimeFormatter_years,
			TrustedPathBoss_prompt, TrustedPathsDirDialog_select,
			TrustedPathsPrefPage_add, TrustedPathsPrefPage_label, TrustedPathsPrefPage_prompt,
			TrustedPathsPrefPage_remove, TrustedPathsPrefPage_removeAll,
			UpdateAvailableAlert_actionClose, UpdateAvailableAlert_actionDownload,
			UpdateAvailableAlert_actionInstall, UpdateAvailableAlert_actionWhatsNew,
			UpdateAvailableAlert_message, UpdateAvailableAlert_messageForce, UpdateAvailableAlert_messageReady,
			UpdateAvailableAlert_messageDownloading, UpdateAvailableAlert_messageDownloadingProgress,
			UpdateService_checkJobName, UpdateService_errorTitle, UpdateService_installAlertMessage,
			UpdateService_installButton, UpdateService_upToDate, UpdateService_downloadFailed,
			UpdateService_jobDownload;
	
	/** Initializes the resources. */
	static {
		// 1) Read the messages as usual using NLS
		final Class<Msg> clazz = Msg.class;
		// The bundle base name is the fully qualified class name, so for this class NLS reads
		// com/garmedor/Msg.properties and its locale variants. This call must come before anything
		// reads the fields, which the static block guarantees. The getBundle step that follows
		// uses the same package and simple name: for this class the comment's pattern yields the
		// base name com.garmedor.ConstructedMsg. If that bundle can't be found, getBundle throws
		// MissingResourceException. That exception fails the whole class initialization, so every
		// later access to Msg fails too, even though the NLS fields were already set.
		initializeMessages(clazz.getName(), clazz);
		
		// 2) Load the constructed key bundle ("<package>.Constructed<Name>").
		constructedKeys = ResourceBundle.getBundle(
				ClassUtil.getPackageName(clazz)+'.'+"Constructed"+ClassUtil.getSimpleName(clazz));
	}
	
	/** Return the bundle loaded from the constructed bundle file.
	 * @return The Java resource bundle containing the constructed key-value pairs */
	public static ResourceBundle constructedKeyBundle() {
		// Returns the same instance to every caller. It was fixed during class initialization
		// using ResourceBundle.getBundle without an explicit locale, so it reflects the default
		// locale in effect at that moment; changing the default locale later doesn't reload it.
		// Looking up an absent key with getString throws MissingResourceException instead of
		// returning null, so callers building keys dynamically should be ready for that.
		return constructedKeys;
	}
	
	/** This will never be instantiated, it just reserves the keys for external access. */
	private Msg() {
		// Being private, this constructor keeps other classes from creating instances, so all
		// access goes through the static fields and the bundle accessor.
		super();
	}
	
}
