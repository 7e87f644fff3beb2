/*
 * Provides the default file dialog filters as two parallel arrays: entry i of the names array
 * labels entry i of the extensions array, with the all-files filter first.
 */
package com.garmedor.ui;

public final class FileFilterHelper {
	public static String[] getDefaultFilterExtensions() {
		// Every call builds a new array, so a caller can change its copy without affecting others;
		// the order must match getDefaultFilterNames, entry by entry.
		final String[] extensions = new String[] { UIMsg.Common_allFilesFilter_extension,
				UIMsg.FileDialogFilters_javaFilesFilter_extension, UIMsg.FileDialogFilters_vjavaFilesFilter_extension,
				UIMsg.FileDialogFilters_cppFilesFilter_extension,
				UIMsg.FileDialogFilters_cppSourceFilesFilter_extension,
				UIMsg.FileDialogFilters_cppIncludeFilesFilter_extension,
				UIMsg.FileDialogFilters_csharpSourceFilesFilter_extension,
				UIMsg.FileDialogFilters_webFilesFilter_extension, UIMsg.FileDialogFilters_macroFilesFilter_extension,
				UIMsg.FileDialogFilters_scriptFilesFilter_extension,
				UIMsg.FileDialogFilters_resourceFIlesFilter_extension,
				UIMsg.FileDialogFilters_definitionFilesFilter_extension,
				UIMsg.FileDialogFilters_interfaceDefFilesFilter_extension,
				UIMsg.FileDialogFilters_textFilesFilter_extension };
		return extensions;
	}

	public static String[] getDefaultFilterNames() {
		// Keep the same order and length as getDefaultFilterExtensions, or a name will label the
		// wrong pattern.
		final String[] names = new String[] { UIMsg.Common_allFilesFilter_name,
				UIMsg.FileDialogFilters_javaFilesFilter_name, UIMsg.FileDialogFilters_vjavaFilesFilter_name,
				UIMsg.FileDialogFilters_cppFilesFilter_name, UIMsg.FileDialogFilters_cppSourceFilesFilter_name,
				UIMsg.FileDialogFilters_cppIncludeFilesFilter_name,
				UIMsg.FileDialogFilters_csharpSourceFilesFilter_name, UIMsg.FileDialogFilters_webFilesFilter_name,
				UIMsg.FileDialogFilters_macroFilesFilter_name, UIMsg.FileDialogFilters_scriptFilesFilter_name,
				UIMsg.FileDialogFilters_resourceFIlesFilter_name, UIMsg.FileDialogFilters_definitionFilesFilter_name,
				UIMsg.FileDialogFilters_interfaceDefFilesFilter_name, UIMsg.FileDialogFilters_textFilesFilter_name };
		return names;
	}

	private FileFilterHelper() {
	}
}
