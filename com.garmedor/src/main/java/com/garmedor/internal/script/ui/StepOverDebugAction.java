/*
 * Debugger action that calls stepOver on the shared ScriptDebugUi. It starts disabled, and update
 * enables it only when the action is licensed and the debugger reports a suspended script.
 */
package com.garmedor.internal.script.ui;

import com.garmedor.Capability;
import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.actions.LicensedAction;

import org.eclipse.ui.texteditor.IUpdate;

public class StepOverDebugAction extends LicensedAction implements IUpdate {
	public StepOverDebugAction() {
		super(GarmeDorPlugin.getPluginId(), Msg.constructedKeyBundle(), "StepOverDebugAction.", 1, Capability.SCRIPTING.editions()); //$NON-NLS-1$
		setId("debugStepOver"); //$NON-NLS-1$
		setActionDefinitionId("com.garmedor.ui.debug.stepOver"); //$NON-NLS-1$
		// Stays disabled until update is called.
		setEnabled(false);
	}

	@Override
	public void run() {
		ScriptDebugUi.get().stepOver();
	}

	@Override
	public void update() {
		setEnabled(isLicensed() && ScriptDebugUi.get().isSuspended());
	}
}
