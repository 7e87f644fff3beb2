package com.garmedor.ui.dialogs;

/**
 * The tabs of the settings dialog.
 */
public enum SettingsTab {

	/** Settings of the application. */
	APPLICATION,

	/** The defaults a comparison is created with. */
	NEW_COMPARISONS,

	/** Settings of a single comparison. */
	COMPARISON;
}
