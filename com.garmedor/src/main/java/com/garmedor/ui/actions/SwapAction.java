/*
 * Swap action for the toolbar or a menu, whose dropdown offers two SwapMenuAction entries that
 * share the current DeltaView. Each entry's index picks one of the roles other than the focused
 * one as the swap target.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.OS;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

public class SwapAction extends DropdownMenuAction {

  //
  // Constructor
  //

  public SwapAction(ResourceBundle bundle, IWorkbenchWindow window, boolean isToolBarAction) {
    super(bundle, "SwapAction.", window);

    setId("swap");
    setActionDefinitionId("com.garmedor.ui.file.swap");

    // The toolbar variant gets its own id and the 32-pixel icon; a separate disabled icon is set
    // only when not on macOS.
    if (isToolBarAction) {
      setId("swapTB");
      setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SWAP_32()));
      if (!OS.OSX) {
        setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SWAP_32_DL()));
      }
    } else {
      setId("swap");
      setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SWAP()));
    }
    setActionDefinitionId("com.garmedor.ui.file.swap");
  }

  //
  // Methods
  //

  protected List<IAction> getMenuActions() {
    // Entries 0 and 1 are added, one for each alternative role that SwapMenuAction.destination can
    // pick.
    List<IAction> actions = new ArrayList<>(Role.count() - 1);

    ResourceBundle bundle = Msg.constructedKeyBundle();
    DeltaView view = deltaView();

    actions.add(new SwapMenuAction(bundle, 0, view));
    actions.add(new SwapMenuAction(bundle, 1, view));

    return actions;
  }
}
