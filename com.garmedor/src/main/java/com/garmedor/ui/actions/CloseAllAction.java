/*
 * Closes every editor in the active page of its window once their unsaved changes are dealt with,
 * then closes the compare views. updateState enables the action only while the active page has at
 * least one editor reference.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.UiUtil;

import java.util.ResourceBundle;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

public class CloseAllAction extends PartEventAction {

	public CloseAllAction(ResourceBundle bundle, String prefix, IWorkbenchWindow window) {
		super(GarmeDorPlugin.getPluginId(), bundle, window, prefix, AS_PUSH_BUTTON);
		setId(ActionFactory.CLOSE_ALL.getId());
		setActionDefinitionId("com.garmedor.ui.file.closeAll");
	}
	
	@Override
	public void run() {
		IWorkbenchWindow window = getWorkbenchWindow();
		if(window == null) return;
		IWorkbenchPage page = window.getActivePage();
		IDocBoss docBoss = App.instance().docBoss();
		// Editors close only if saveEditors returns true for the dirty ones, and
		// closeAllEditors(false) then closes them without saving again. The compare views close
		// either way, even when there is no active page.
		if(page != null && docBoss.saveEditors(page.getDirtyEditors()))
			page.closeAllEditors(false);
		UiUtil.closeCompareViews(window, false);
	}

	@Override
	protected void updateState() {
		IWorkbenchWindow window = getWorkbenchWindow();
		IWorkbenchPage page     = window.getActivePage();
		// With no active page there is nothing to close, so the action is disabled.
		if(page != null)
			setEnabled(page.getEditorReferences().length >= 1);
		else
			setEnabled(false);
	}

}
