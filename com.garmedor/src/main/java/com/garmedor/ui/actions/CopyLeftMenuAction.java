/*
 * Configures a copy or move menu entry for one of two destination slots, giving each combination
 * of move and index its own id and command id.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;

import java.util.ResourceBundle;

public class CopyLeftMenuAction extends CopyMenuAction {

  public CopyLeftMenuAction(ResourceBundle bundle, int index, DeltaView dView, boolean move) {
    super(bundle, (move ? "Move" : "Copy")+"LeftMenuAction.", index, dView,
        false, move);
    
    String id;
    if (move) {
      id = (index == 0) ? "moveLeftMenu0" : "moveLeftMenu1";
    } else {
      id = (index == 0) ? "copyLeftMenu0" : "copyLeftMenu1";
    }
    setId(id);

    String defId;
    if (move) {
      defId = (index == 0) ? "com.garmedor.ui.edit.moveLeftMenu0" : "com.garmedor.ui.edit.moveLeftMenu1";
    } else {
      defId = (index == 0) ? "com.garmedor.ui.edit.copyLeftMenu0" : "com.garmedor.ui.edit.copyLeftMenu1";
    }
    setActionDefinitionId(defId);
  }

  /**
   * Returning false makes the two-way source ONE. Its destination slots then fall back to REF for
   * index 0 and TWO for index 1.
   */
  @Override
  protected boolean isLeft() {
    return false;
  }

}
