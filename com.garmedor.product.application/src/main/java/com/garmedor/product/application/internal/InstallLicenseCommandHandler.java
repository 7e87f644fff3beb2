/*
 * Runs the install-license action from a workbench command, only while the distribution has
 * licensing enabled. execute checks the flag again, so a command that reaches it while licensing
 * is off does nothing.
 */
package com.garmedor.product.application.internal;

import com.garmedor.ui.actions.InstallLicenseAction;
import com.norvabex.Distribution;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public final class InstallLicenseCommandHandler extends AbstractHandler {

	@Override
	public boolean isEnabled() {
		return Distribution.isLicensingEnabled();
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (!Distribution.isLicensingEnabled()) {
			return null;
		}

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		if (window == null) {
			return null;
		}
		// A new action is made for each execution and is disposed in finally, even when run
		// throws.
		InstallLicenseAction action = new InstallLicenseAction(window);
		try {
			action.run();
		} finally {
			action.dispose();
		}

		return null;
	}
}
