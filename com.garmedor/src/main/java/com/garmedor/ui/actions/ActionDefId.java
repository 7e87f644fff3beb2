/*
 * Holds the string constants that name this UI's command definitions and has no behaviour of its
 * own beyond a private constructor. Four ids reuse the Eclipse workbench's own edit and window
 * commands. The rest sit under com.garmedor.ui, mostly with a category segment such as file, edit,
 * navigate, window, help or debug before the command name. Each id is a literal string, so
 * changing one changes the id any command registration or lookup must match.
 */
package com.garmedor.ui.actions;

/**
 * Command definition ids of the UI actions.
 */
public final class ActionDefId {

	/** Definition-id prefix. */
	public static final String _PREFIX = "com.garmedor.ui";

	// Stock Eclipse edit commands.
	public static final String SELECT_ALL = "org.eclipse.ui.edit.selectAll";
	/**
	 * SELECT_ALL and DELETE reuse the ids the Eclipse workbench defines for its edit commands
	 * instead of defining new ones under _PREFIX.
	 */
	public static final String DELETE = "org.eclipse.ui.edit.delete";

	// Stock Eclipse window commands.
	public static final String OPEN_NEW_WINDOW = "org.eclipse.ui.window.newWindow";
	/**
	 * Likewise reuses the workbench's own window command ids rather than ids under _PREFIX.
	 */
	public static final String OPEN_PREFS = "org.eclipse.ui.window.preferences";

	/**
	 * From here on the com.garmedor.ui prefix is written out in full inside each literal rather
	 * than joined from _PREFIX, so editing _PREFIX does not change these values.
	 */
	public static final String OPEN_REMOTE = "com.garmedor.ui.file.openRemote";
	/**
	 * Unlike its neighbours, this id has no category segment between the prefix and the command
	 * name.
	 */
	public static final String SHOW_IN = "com.garmedor.ui.showIn";
	/**
	 * Unlike its neighbours this holds only a suffix that starts with a dot; callers must join it
	 * to _PREFIX, giving "com.garmedor.ui.file.sessionPrefs".
	 */
	public static final String SESSION_PREFS = ".file.sessionPrefs";
	/**
	 * The compare commands all use the file category; COMPARE, COMPARE_FILES and COMPARE_FOLDERS
	 * are three distinct ids.
	 */
	public static final String COMPARE_FILES = "com.garmedor.ui.file.compareFiles";
	public static final String COMPARE_FOLDERS = "com.garmedor.ui.file.compareFolders";
	public static final String CANCEL = "com.garmedor.ui.file.cancel";
	public static final String COMPARE_SUMMARY = "com.garmedor.ui.file.compareSummary";
	public static final String COMPARE = "com.garmedor.ui.file.compare";

	/**
	 * Also placed in the file category.
	 */
	public static final String CLOSE_ALL = "com.garmedor.ui.file.closeAll";

	// Difference, edit and conflict navigation.
	public static final String NEXT_DIFF = "com.garmedor.ui.navigate.nextDiff";
	/**
	 * Each navigation id pairs with one that differs only in next versus previous, for
	 * differences, edits and conflicts.
	 */
	public static final String PREVIOUS_DIFF = "com.garmedor.ui.navigate.previousDiff";
	public static final String NEXT_EDIT = "com.garmedor.ui.navigate.nextEdit";
	public static final String PREVIOUS_EDIT = "com.garmedor.ui.navigate.previousEdit";
	public static final String NEXT_CONFLICT = "com.garmedor.ui.navigate.nextConflict";
	public static final String PREVIOUS_CONFLICT = "com.garmedor.ui.navigate.previousConflict";

	public static final String SAVE = "com.garmedor.ui.file.save";
	public static final String SAVE_AS = "com.garmedor.ui.file.saveAs";
	/**
	 * The layout commands use the window category, unlike the file-category compare commands
	 * above.
	 */
	public static final String COMPARE_2_WAY_VERTICAL = "com.garmedor.ui.window.compare2WayVertical";
	public static final String COMPARE_2_WAY_HORIZONTAL = "com.garmedor.ui.window.compare2WayHorizontal";
	public static final String COMPARE_3_WAY_VERTICAL = "com.garmedor.ui.window.compare3WayVertical";
	public static final String COMPARE_3_WAY_HORIZONTAL = "com.garmedor.ui.window.compare3WayHorizontal";
	public static final String COMPARE_3_WAY_MIXED = "com.garmedor.ui.window.compare3WayMixed";
	public static final String COPY_LEFT = "com.garmedor.ui.edit.copyLeft";
	public static final String COPY_RIGHT = "com.garmedor.ui.edit.copyRight";
	/**
	 * The copy and move commands each have two numbered menu variants, 0 and 1, alongside any
	 * plain id, and each variant is its own distinct string.
	 */
	public static final String COPY_LEFT_MENU_0 = "com.garmedor.ui.edit.copyLeftMenu0";
	public static final String COPY_LEFT_MENU_1 = "com.garmedor.ui.edit.copyLeftMenu1";
	public static final String COPY_RIGHT_MENU_0 = "com.garmedor.ui.edit.copyRightMenu0";
	public static final String COPY_RIGHT_MENU_1 = "com.garmedor.ui.edit.copyRightMenu1";
	public static final String RENAME = "com.garmedor.ui.edit.rename";
	public static final String MOVE_LEFT_MENU_0 = "com.garmedor.ui.edit.moveLeftMenu0";
	public static final String MOVE_LEFT_MENU_1 = "com.garmedor.ui.edit.moveLeftMenu1";
	public static final String MOVE_RIGHT_MENU_0 = "com.garmedor.ui.edit.moveRightMenu0";
	/**
	 * The second menu variant of move right; its id is distinct from MOVE_LEFT_MENU_1.
	 */
	public static final String MOVE_RIGHT_MENU_1 = "com.garmedor.ui.edit.moveRightMenu1";
	/**
	 * The swap commands use the file category, while copy, move and merge use edit.
	 */
	public static final String SWAP = "com.garmedor.ui.file.swap";
	public static final String SWAP_MENU_0 = "com.garmedor.ui.file.swapMenu0";
	public static final String SWAP_MENU_1 = "com.garmedor.ui.file.swapMenu1";
	public static final String MERGE_NON_CONFLICTS = "com.garmedor.ui.edit.mergeNonConflicts";

	/**
	 * The help category holds license installation and feedback.
	 */
	public static final String INSTALL_LICENSE = "com.garmedor.ui.help.installLicense";
	public static final String SUBMIT_FEEDBACK = "com.garmedor.ui.help.submitFeedback";

	/**
	 * UPDATES and WORKFLOWS, like SHOW_IN, have no category segment.
	 */
	public static final String UPDATES = "com.garmedor.ui.updates";

	public static final String WORKFLOWS = "com.garmedor.ui.workflows";

	/**
	 * Script running and the four report formats share the file category and differ only in their
	 * last segment.
	 */
	public static final String RUN_SCRIPT = "com.garmedor.ui.file.runScript";
	public static final String CREATE_REPORT_HTML = "com.garmedor.ui.file.createReportHtml";
	public static final String CREATE_REPORT_XML = "com.garmedor.ui.file.createReportXml";
	public static final String CREATE_REPORT_JSON = "com.garmedor.ui.file.createReportJson";
	public static final String CREATE_REPORT_PATCH = "com.garmedor.ui.file.createReportPatch";
	public static final String OPEN = "com.garmedor.ui.file.open";
	public static final String OPEN_REPORT_JSON = "com.garmedor.ui.file.openReportJson";
	public static final String SAVE_AS_REMOTE = "com.garmedor.ui.file.saveAsRemote";

	// Debugger controls.
	public static final String DEBUG_CONTINUE = "com.garmedor.ui.debug.continue";
	/**
	 * The debugger commands use their own debug category.
	 */
	public static final String DEBUG_STEP_OVER = "com.garmedor.ui.debug.stepOver";
	public static final String DEBUG_STOP = "com.garmedor.ui.debug.stop";

	/**
	 * The private constructor prevents instances; the class is only a holder of constants.
	 */
	private ActionDefId() {
	}
}
