/*
 * Opens the Welcome editor on its single shared input. If that input is already open, the
 * workbench page activates the existing editor instead of opening a second one.
 */
package com.garmedor.product.application.internal;

import com.garmedor.ui.WelcomeEditor;
import com.garmedor.ui.WelcomeEditorInput;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler of com.garmedor.ui.file.showWelcome: opens the Welcome page, or brings it to the front.
 */
public final class ShowWelcomeHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		// If there is no active window or page, the command does nothing and returns null without
		// raising an error.
		IWorkbenchPage page = (window != null) ? window.getActivePage() : null;
		if (page == null) {
			return null;
		}
		try {
			page.openEditor(WelcomeEditorInput.INSTANCE, WelcomeEditor.ID);
		} catch (PartInitException ex) {
			// Wraps the editor's failure to start so that the command framework reports it as a
			// failed execution.
			throw new ExecutionException("Cannot open the Welcome page", ex);
		}
		return null;
	}
}
