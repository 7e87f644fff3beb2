/*
 * Holds the ids that UI actions are given through setId; ActivateV3Action, for example, uses
 * ACTIVATE_V3 in its constructor. Most values are bare camelCase names without any prefix. A few
 * spell out the full com.garmedor. prefix, and one is taken from the workbench's ActionFactory.
 * Ids ending in TB or MB are separate strings from their base id, for example "cancel" and
 * "cancelTB", so actions given the two never share an id.
 */
package com.garmedor.ui.actions;

import org.eclipse.ui.actions.ActionFactory;

/**
 * Ids of the UI actions.
 */
public final class ActionId {

	/**
	 * This prefix is "com.garmedor", which differs from ActionDefId._PREFIX "com.garmedor.ui", so
	 * an id built from one never matches an id built from the other.
	 */
	public static final String _PREFIX = "com.garmedor";

	/**
	 * The value comes from ActionFactory.DELETE at class initialisation, so it equals the
	 * workbench's standard delete action id. Because it is not a compile-time constant, it cannot
	 * be used as a switch case label, unlike the literal ids in this class.
	 */
	public static final String DELETE_SELECTED = ActionFactory.DELETE.getId();
	public static final String COMPARE = "compare";
	public static final String COMPARE_FILES = "compareFiles";
	public static final String COMPARE_FOLDERS = "compareFolders";
	public static final String CANCEL = "cancel";
	/**
	 * Together with CANCEL, this gives two separate ids for the cancel action.
	 */
	public static final String CANCEL_TB = "cancelTB";
	public static final String SAVE = "save";
	public static final String SAVE_AS = "saveAs";
	public static final String OPEN = "open";
	/**
	 * OPEN and OPEN_MB are separate ids, and the same pattern applies to OPEN_REMOTE and SAVE.
	 */
	public static final String OPEN_MB = "openMB";
	public static final String OPEN_REMOTE = "openRemote";
	public static final String OPEN_REMOTE_MB = "openRemoteMB";
	public static final String OPEN_REPORT_JSON = "openReportJson";
	public static final String OPEN_NEW_WINDOW = "openNewWindow";
	public static final String OPEN_PREFS = "openPrefs";
	public static final String SAVE_MB = "saveMB";
	// Extra-column toggles.
	public static final String TOGGLE_SIZE = "toggleSize";
	public static final String TOGGLE_DATE_MODIFIED = "toggleDateModified";
	public static final String TOGGLE_DATE_CREATED = "toggleDateCreated";
	public static final String TOGGLE_DATE_OPENED = "toggleDateOpened";
	public static final String TOGGLE_OWNER = "toggleOwner";
	public static final String TOGGLE_GROUP = "toggleGroup";
	public static final String TOGGLE_ATTRIBUTES = "toggleAttributes";
	public static final String SELECTED_PREFS = "selectedPrefs";
	public static final String SAVE_AS_REMOTE = "saveAsRemote";
	public static final String SWAP = "swap";
	public static final String SWAP_TB = "swapTB";
	public static final String SWAP_MENU_0 = "swapMenu0";
	public static final String SWAP_MENU_1 = "swapMenu1";
	/**
	 * These ids already carry the full "com.garmedor." prefix, unlike most ids here.
	 */
	public static final String MIRROR_TO_REF = "com.garmedor.mirrorToRef";
	public static final String MIRROR_TO_ONE = "com.garmedor.mirrorToOne";
	public static final String UPDATE_REF = "com.garmedor.updateRef";
	public static final String UPDATE_ONE = "com.garmedor.updateOne";
	public static final String UPDATE_BOTH = "com.garmedor.updateBoth";
	/**
	 * From here the ids return to bare names without the com.garmedor. prefix.
	 */
	public static final String SWITCH_LAYOUT = "switchLayout";
	public static final String RUN_SCRIPT = "runScript";
	public static final String NEW_SCRIPT = "newScript";
	public static final String SCRIPT_GALLERY = "scriptGallery";
	public static final String RECOMPARE_SELECTED = "recompareSelected";
	public static final String CLOSE_ALL = "closeAll";

	// History.
	public static final String ORGANIZE_HISTORY = "organizeHistory";
	public static final String EXPORT_HISTORY = "exportHistory";
	public static final String IMPORT_HISTORY = "importHistory";
	public static final String CLEAR_HISTORY = "clearHistory";
	public static final String CLEAR_SEARCH = "clearSearch";
	public static final String WORKFLOWS = "workflows";
	public static final String WORKFLOWS_TB = "workflowsTB";
	public static final String ONLINE_HELP = "onlineHelp";
	public static final String SUBMIT_FEEDBACK = "submitFeedback";
	public static final String DW_ONLINE = "dwOnline";
	public static final String NORVABEX_ONLINE = "norvabexOnline";
	/**
	 * These toolbar ids are distinct from COMPARE, COMPARE_FILES and COMPARE_FOLDERS defined
	 * above.
	 */
	public static final String COMPARE_TB = "compareTB";
	public static final String COMPARE_FILES_TB = "compareFilesTB";
	public static final String COMPARE_FOLDERS_TB = "compareFoldersTB";
	public static final String COMPARE_SUMMARY = "compareSummary";
	public static final String CREATE_REPORT_HTML = "createReportHtml";
	public static final String CREATE_REPORT_JSON = "createReportJson";
	public static final String CREATE_REPORT_PATCH = "createReportPatch";
	public static final String CREATE_REPORT_XML = "createReportXml";
	// Navigation.
	public static final String NEXT_DELTA = "nextDelta";
	public static final String NEXT_DELTA_TB = "nextDeltaTB";
	public static final String PREVIOUS_DELTA = "previousDelta";
	public static final String PREVIOUS_DELTA_TB = "previousDeltaTB";
	public static final String NEXT_EDIT = "nextEdit";
	public static final String PREVIOUS_EDIT = "previousEdit";
	public static final String NEXT_CONFLICT = "nextConflict";
	public static final String NEXT_CONFLICT_TB = "nextConflictTB";
	public static final String PREVIOUS_CONFLICT = "previousConflict";
	public static final String PREVIOUS_CONFLICT_TB = "previousConflictTB";
	// Copy, move and merge.
	public static final String COPY_LEFT = "copyLeft";
	public static final String COPY_RIGHT = "copyRight";
	public static final String COPY_LEFT_MENU_0 = "copyLeftMenu0";
	public static final String COPY_LEFT_MENU_1 = "copyLeftMenu1";
	public static final String COPY_RIGHT_MENU_0 = "copyRightMenu0";
	public static final String COPY_RIGHT_MENU_1 = "copyRightMenu1";
	/**
	 * The toolbar copy ids stand apart from the two numbered menu variants on each side.
	 */
	public static final String COPY_LEFT_TB = "copyLeftTB";
	public static final String COPY_RIGHT_TB = "copyRightTB";
	public static final String MOVE_LEFT_MENU_0 = "moveLeftMenu0";
	public static final String MOVE_LEFT_MENU_1 = "moveLeftMenu1";
	public static final String MOVE_RIGHT_MENU_0 = "moveRightMenu0";
	public static final String MOVE_RIGHT_MENU_1 = "moveRightMenu1";
	public static final String MERGE_NON_CONFLICTS = "mergeNonConflicts";
	public static final String MERGE_NON_CONFLICTS_TB = "mergeNonConflictsTB";
	public static final String SHOW_NODES_TB = "showNodesTB";
	// Show filters.
	public static final String SHOW_SAME = "showSame";
	public static final String SHOW_ADDED = "showAdded";
	public static final String SHOW_DELETED = "showDeleted";
	public static final String SHOW_NEWER = "showNewer";
	public static final String SHOW_OLDER = "showOlder";
	public static final String SHOW_PATTERN_MATCHED = "showPatternMatched";
	public static final String SHOW_CONSOLE = "showConsole";
	public static final String SHOW_IN = "showIn";
	// Layouts.
	public static final String COMPARE_3_WAY_VERTICAL = "compare3WayVertical";
	public static final String COMPARE_3_WAY_HORIZONTAL = "compare3WayHorizontal";
	/**
	 * The constant name says "ancestor on top", but its value is "compare3WayMixed", the same last
	 * segment as ActionDefId.COMPARE_3_WAY_MIXED; any code matching by value must use that string.
	 */
	public static final String COMPARE_3_WAY_ANCESTOR_ON_TOP = "compare3WayMixed";
	public static final String COMPARE_2_WAY_VERTICAL = "compare2WayVertical";
	public static final String COMPARE_2_WAY_HORIZONTAL = "compare2WayHorizontal";
	public static final String PAGE_SETUP = "pageSetup";
	public static final String PRINT_PREVIEW = "printPreview";
	public static final String OPEN_SCRIPT = "openScript";
	// Licensing and updates.
	public static final String PURCHASE = "purchase";
	/**
	 * This value uses dots rather than camelCase, as GROUP_ENCODING does below.
	 */
	public static final String GET_CLASSIC_FREE = "get.classic.free";
	public static final String ACTIVATE_V3 = "activateV3";
	public static final String INSTALL_LICENSE = "installLicense";
	/**
	 * This value carries the full prefix and reads "newUpdates", which differs from the constant's
	 * name and from ActionDefId.UPDATES.
	 */
	public static final String UPDATES = "com.garmedor.newUpdates";
	/**
	 * Like UPDATES, this id spells out the full com.garmedor. prefix.
	 */
	public static final String OPEN_SELECTED = "com.garmedor.openSelected";
	// Debugger controls.
	public static final String DEBUG_CONTINUE = "debugContinue";
	/**
	 * These debugger ids are the bare counterparts of the debug ids in ActionDefId.
	 */
	public static final String DEBUG_STEP_OVER = "debugStepOver";
	public static final String DEBUG_STOP = "debugStop";

	public static final String OPEN_WITH = "openWith";
	public static final String OPEN_WITH_OTHER = "openWithOther";
	public static final String GROUP_ENCODING = "group.encoding";

	/**
	 * The private constructor prevents instances.
	 */
	private ActionId() {
	}
}
