package com.garmedor.ui.actions;

import com.garmedor.ui.PreferenceUIHelper;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Opens the preferences dialog for the workbench.
 */
public class OpenPreferencesAction extends Action implements
		ActionFactory.IWorkbenchAction {

	private IWorkbenchWindow window;

	/**
	 * Constructs a new action opening the preference dialog on the active
	 * workbench window.
	 */
	public OpenPreferencesAction() {
		// Throws IllegalArgumentException if no workbench window is active.
		this(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}

	/**
	 * Constructs a new action opening the preference dialog on the given
	 * workbench window.
	 * 
	 * @param window
	 *            the workbench window
	 */
	public OpenPreferencesAction(IWorkbenchWindow window) {
		// "..." is added to the workbench label because the action opens a dialog.
		super(WorkbenchMessages.OpenPreferences_text + "...");
		if (window == null) {
			throw new IllegalArgumentException();
		}
		this.window = window;
		setId(ActionIds.PREFERENCES);
		setToolTipText(WorkbenchMessages.OpenPreferences_toolTip);
		window.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.open_preferences_action_context");
	}

	/*
	 * (non-Javadoc) Method declared on IWorkbenchAction.
	 */
	public void dispose() {
		// After disposal, run does nothing.
		window = null;
	}

	/*
	 * (non-Javadoc) Method declared on IAction.
	 */
	@Override
	public void run() {
		if (window == null) {
			return;
		}
		// The dialog is created through the helper with null arguments and does not depend on the
		// stored window.
		PreferenceUIHelper.createPreferenceDialogOn(null, null, null).open();
	}
}
