/*
 * Holds the string identifiers that actions register through setId, so that actions can be found
 * or compared by a shared constant instead of a repeated literal. The class has only static final
 * String fields and a private constructor. In the files shown, the copy and move menu actions
 * choose between the ONE and TWO constants by their menu index, and OpenPreferencesAction
 * registers PREFERENCES.
 */
package com.garmedor.ui.actions;

public final class ActionIds {

	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its constants.
	 */
	private ActionIds() {
	}

	/**
	 * Toolbar variants have their own IDs, separate from the matching plain IDs below such as
	 * COMPARE and CANCEL. SWAP_TOOLBAR's value spells "Toolbar" with a lower-case b, unlike the
	 * others, so any lookup by literal must match that exact spelling.
	 */
	public static final String CANCEL_TOOLBAR = "cancelToolBar";
	public static final String NEXT_DIFF_TOOLBAR = "nextDiffToolBar";
	public static final String COMPARE_FILES_TOOLBAR = "compareFilesToolBar";
	public static final String COMPARE_FOLDERS_TOOLBAR = "compareFoldersToolBar";
	public static final String PREVIOUS_DIFF_TOOLBAR = "previousDiffToolBar";
	public static final String COMPARE_TOOLBAR = "compareToolBar";
	public static final String SWAP_TOOLBAR = "swapToolbar";

	/**
	 * COPY_FROM_LEFT and COPY_FROM_RIGHT identify the side-level copy action. The MENU variants
	 * identify its per-destination entries: ONE is set for menu index 0 and TWO for any other
	 * index.
	 */
	public static final String COPY_FROM_LEFT = "copyFromLeft";
	public static final String COPY_FROM_RIGHT = "copyFromRight";
	public static final String COPY_FROM_MENU_LEFT_ONE = "copyFromMenuLeftOne";
	public static final String COPY_FROM_MENU_LEFT_TWO = "copyFromMenuLeftTwo";
	public static final String COPY_FROM_MENU_RIGHT_ONE = "copyFromMenuRightOne";
	public static final String COPY_FROM_MENU_RIGHT_TWO = "copyFromMenuRightTwo";

	/**
	 * Move entries follow the same ONE/TWO rule as the copy menu entries and are chosen when a
	 * menu action is built with move set.
	 */
	public static final String MOVE_FROM_MENU_LEFT_ONE = "moveFromMenuLeftOne";
	public static final String MOVE_FROM_MENU_LEFT_TWO = "moveFromMenuLeftTwo";
	public static final String MOVE_FROM_MENU_RIGHT_ONE = "moveFromMenuRightOne";
	public static final String MOVE_FROM_MENU_RIGHT_TWO = "moveFromMenuRightTwo";

	public static final String SWITCH_LAYOUT = "switchLayout";
	public static final String SHOW_IN_EXPLORER = "showInExplorer";
	public static final String SWAP = "swap";
	public static final String SWAP_MENU_ONE = "swapMenuOne";
	public static final String SWAP_MENU_TWO = "swapMenuTwo";
	public static final String MERGE_NON_CONFLICTING = "mergeNonConflicting";
	public static final String SHOW_DIFFERENT = "showDifferent";
	public static final String SHOW_DELETED = "showDeleted";
	public static final String SHOW_ADDED = "showAdded";
	public static final String SHOW_SAME = "showSame";
	public static final String SHOW_NODES_TOOLBAR = "showNodesToolBar";
	public static final String NEXT_EDIT = "nextEdit";
	public static final String PREVIOUS_EDIT = "previousEdit";
	public static final String CREATE_PATCH = "createPatch";
	public static final String CREATE_REPORT_HTML = "createReportHTML";
	public static final String CREATE_REPORT_XML = "createReportXML";
	public static final String COMPARISON_SUMMARY = "comparisonSummary";
	public static final String COMPARE_FILES = "compareFiles";
	public static final String COMPARE_FOLDERS = "compareFolders";
	public static final String COMPARE = "compare";
	public static final String CANCEL = "cancel";
	public static final String CLOSE_ALL = "closeAll";
	public static final String SELECTED_PREFERENCES = "selectedPreferences";
	public static final String CONTEXT_PREFERENCES = "contextPreferences";
	public static final String IMPORT_STATE = "importState";
	public static final String EXPORT_STATE = "exportState";
	public static final String ORGANIZE_SESSIONS = "organizeSessions";
	public static final String NEXT_DIFF = "nextDiff";
	public static final String PREFERENCES = "preferences";
	public static final String CLEAR_HISTORY = "clearHistory";
	/**
	 * The layout IDs carry the pane count (2 or 3) and the orientation in both the constant name
	 * and its value.
	 */
	public static final String COMPARE_3_WAY_HORIZONTAL = "compare3WayHorizontal";
	public static final String COMPARE_2_WAY_HORIZONTAL = "compare2WayHorizontal";
	public static final String COMPARE_3_WAY_VERTICAL = "compare3WayVertical";
	public static final String COMPARE_2_WAY_VERTICAL = "compare2WayVertical";
	public static final String COMPARE_3_WAY_ANCESTOR_ON_TOP = "compare3WayAncestorOnTop";
	public static final String PRINT_PREVIEW = "printPreview";
	public static final String PAGE_SETUP = "pageSetup";
	public static final String SAVE_AS_LOCAL = "saveAsLocal";
	public static final String OPEN_LOCAL = "openLocal";
	public static final String OPEN_REMOTE = "openRemote";
	public static final String CLEAR_SEARCH = "clearSearch";
	public static final String SAVE_AS_REMOTE = "saveAsRemote";
	public static final String UNLOCK = "unlock";
	public static final String PREVIOUS_DIFF = "previousDiff";
	public static final String OPEN_NEW_WINDOW = "openNewWindow";

	/**
	 * GROUP_ENCODING uses a dotted form and UPDATES carries a package-style prefix, unlike the
	 * plain action IDs above.
	 */
	public static final String GROUP_ENCODING = "group.encoding";
	public static final String UPDATES = "com.garmedor.newUpdates";

}
