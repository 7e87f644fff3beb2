package com.garmedor.ui;

public class HelpContextIds {

	public final static String _PREFIX = "org.eclipse.ui."; //$NON-NLS-1$

	/**
	 * The full id is "org.eclipse.ui.open_new_window_action_context".
	 */
	public final static String OPEN_NEW_WINDOW_ACTION = _PREFIX + "open_new_window_action_context"; //$NON-NLS-1$

	/**
	 * The full id is "org.eclipse.ui.list_selection_dialog_context".
	 */
	public final static String LIST_SELECTION_DIALOG = _PREFIX + "list_selection_dialog_context"; //$NON-NLS-1$
}
