package com.garmedor.internal.script.ui;

import com.garmedor.Capability;
import com.garmedor.IScriptRunner;
import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.script.doc.ScriptDoc;
import com.garmedor.ui.actions.LicensedAction;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Runs the script document. Enabled only when licensed, and disabled while a
 * script is suspended at a breakpoint or running.
 */
public class RunScriptAction extends LicensedAction implements IUpdate {

  /**
   * @param model the script document to run
   */
  public RunScriptAction( final ScriptDoc model ) {
    super( GarmeDorPlugin.getPluginId(),
           Msg.constructedKeyBundle(),
           "RunScriptAction.", //$NON-NLS-1$
           Action.AS_PUSH_BUTTON,
           Capability.SCRIPTING.editions() );
    setId( "runScript" ); //$NON-NLS-1$
    setActionDefinitionId( "com.garmedor.ui.file.runScript" ); //$NON-NLS-1$
    // run() delegates to this document, fixed for the action's lifetime.
    scrDoc = model;
  }

  //////////////////
  // Super-Interface

  @Override
  public void run() {
    scrDoc.runScript();
  }

  @Override
  public void update() {
    IScriptRunner runner = ScriptDebugUi.get().runner();
    // Queries the runner directly rather than ScriptDebugUi's suspended flag. Disabled both while
    // suspended and while running, so a new run cannot start over an active one.
    setEnabled( isLicensed() && !runner.isScriptSuspended() && !runner.isScriptRunning() );
  }

  ////////////////////
  // Instance

  private final ScriptDoc scrDoc;
}
