package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action that copies diff nodes or the complete document from the second source entry to
 * the first source entry.
 */

public class CopyLeftAction extends CopyAction {


  /**
   * Creates a new action to copy diff nodes or the complete document from the second source entry to
   * the first source entry.
   * 
   * @param bundle the resource bundle that is used to localize the texts, images, ...
   * @param window the window this action belongs to.
   */
  public CopyLeftAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolBar) {
    super(bundle, window, toolBar, "CopyLeftAction.");
    // Only on Cocoa is the bundle's image replaced with the large copy image.
    if (OS.COCOA) {
      setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_LEFT_32()));
    }
    setId(toolBar ? "copyLeftTB" : "copyLeft");
    setActionDefinitionId("com.garmedor.ui.edit.copyLeft");
  }
  
  @Override
  protected IAction[] getMenuActions() {
    DeltaView dView = deltaView();
    // Without a view the existing array is returned, which may be null. In that case runWithEvent
    // falls back to run.
    if (dView == null) {
      return menuActions;
    }
    if (menuActions == null) {
      // Slots 0 and 1 are copies to the first and second destination, slot 2 is a null separator,
      // and slots 3 and 4 are the moves.
      CopyMenuAction[] actions = new CopyMenuAction[5];
      ResourceBundle bundle = Msg.constructedKeyBundle();
      actions[0] = new CopyLeftMenuAction(bundle, 0, dView, false);
      actions[1] = new CopyLeftMenuAction(bundle, 1, dView, false);
      actions[2] = null;
      actions[3] = new CopyLeftMenuAction(bundle, 0, dView, true);
      actions[4] = new CopyLeftMenuAction(bundle, 1, dView, true);
      menuActions = actions;
    }
    return menuActions;
  }
  
}
