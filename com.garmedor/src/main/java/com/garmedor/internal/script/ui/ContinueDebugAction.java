/*
 * A licensed push-button action that asks the shared ScriptDebugUi to resume a paused script run.
 * It starts disabled, and only update() turns it on, when isLicensed() holds and the debug UI
 * reports a suspended run.
 */
package com.garmedor.internal.script.ui;

import com.garmedor.Capability;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.actions.LicensedAction;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Resumes the currently suspended script. Enabled only while a run is suspended.
 */
public class ContinueDebugAction extends LicensedAction implements IUpdate {

  public ContinueDebugAction() {
    super( GarmeDorPlugin.getPluginId(),
           Msg.constructedKeyBundle(),
           "ContinueDebugAction.", //$NON-NLS-1$
           Action.AS_PUSH_BUTTON,
           Capability.SCRIPTING.editions() );
    setId( "debugContinue" ); //$NON-NLS-1$
    setActionDefinitionId( "com.garmedor.ui.debug.continue" ); //$NON-NLS-1$
    // Nothing is suspended when the action is built, so the button stays greyed until the first
    // update() call.
    setEnabled( false );
    if( canHaveImage() ) {
      setImageDescriptor( ImageCache.getImageDescriptor( ImageConst.PLAY() ) );
    }
  }

  @Override
  public void run() {
    ScriptDebugUi.get().continueScript();
  }

  @Override
  public void update() {
    // Both checks are needed, because a suspended run alone must not enable the button without a
    // license.
    setEnabled( isLicensed() && ScriptDebugUi.get().isSuspended() );
  }
}
