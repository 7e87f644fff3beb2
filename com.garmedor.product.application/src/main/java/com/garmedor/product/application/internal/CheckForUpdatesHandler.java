package com.garmedor.product.application.internal;

import com.garmedor.update.UpdateService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Handler of com.garmedor.ui.help.checkForUpdates (Help menu, group.updates): the explicit update
 * check, whose outcome, "up to date" included, the update alert shows.
 */
public final class CheckForUpdatesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		UpdateService.get().checkForUpdates(true);
		return null;
	}
}
