/*
 * Holds help context id strings, each made of a common prefix and a suffix.
 */
package com.garmedor.ui;

public class HelpContextId
{
	public static final String _PREFIX= "org.eclipse.ui.";

	public static final String OPEN_NEW_WINDOW_ACTION= _PREFIX + "open_new_window_action_context";

	public static final String CONSOLE_PREFERENCE_PAGE= _PREFIX + "console_preference_page_context";
}
