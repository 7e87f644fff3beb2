/*
 * Action that cancels the current script through ScriptDebugUi, passing the reason "Stopped by
 * user". The stop image is attached only when canHaveImage allows it. The action starts disabled,
 * and update recomputes its state from the licence and the runner.
 */
package com.garmedor.internal.script.ui;

import com.garmedor.Capability;
import com.garmedor.IScriptRunner;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.actions.LicensedAction;

import org.eclipse.ui.texteditor.IUpdate;

public class StopDebugAction extends LicensedAction implements IUpdate {
	public StopDebugAction() {
		super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "StopDebugAction.", 1, Capability.SCRIPTING.editions()); //$NON-NLS-1$
		setId("debugStop"); //$NON-NLS-1$
		setActionDefinitionId("com.garmedor.ui.debug.stop"); //$NON-NLS-1$
		setEnabled(false);
		if (canHaveImage())
			setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.STOP()));
	}

	@Override
	public void run() {
		ScriptDebugUi.get().cancelScript("Stopped by user");
	}

	@Override
	public void update() {
		IScriptRunner runner = ScriptDebugUi.get().runner();
		// Enabled when licensed and the runner reports the script either suspended or running; a
		// finished or never-started script leaves it disabled.
		setEnabled(isLicensed() && (runner.isScriptSuspended() || runner.isScriptRunning()));
	}
}
