/*
 * Defines a push-button workbench action with fixed ids that only logs a warning when it runs or
 * updates, and always leaves itself enabled.
 */
package com.garmedor.ui.actions;

import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IUpdate;

public class InstallUpdateAction extends PartEventAction implements IUpdate {
  
  private static final Logger LOG= LoggerFactory.getLogger(InstallUpdateAction.class);
  
  public InstallUpdateAction(ResourceBundle bundle, IWorkbenchWindow window) {
    super(GarmeDorPlugin.getPluginId(), bundle, window, "InstallUpdateAction.", IAction.AS_PUSH_BUTTON);

    setId("installUpdateTB");
    setActionDefinitionId("com.garmedor.ui.edit.installUpdate");
  }

  @Override
  public void dispose() {
  }
  
  @Override
  public void run() {
    LOG.warn("Run action");
  }
  
  @Override
  public void runWithEvent(Event event) {
    LOG.warn("Run action with event " + event);
    // Both entry points end in run(), so each call is logged.
    run();
  }
  
  @Override
  protected void updateState() {
    LOG.warn("Update state");
    setEnabled(true);
  }

}
