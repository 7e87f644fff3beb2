/*
 * One swap dropdown entry, which swaps the focused role of the DeltaView (source) with another
 * role chosen by index (destination). Its label names both roles and run passes both to the view
 * manager. update turns the entry off for swaps involving Role.TWO in two-way views.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Relation;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;

import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.texteditor.IUpdate;

public class SwapMenuAction extends MenuAction
  implements IUpdate {

  //
  // Constructors
  //

  public SwapMenuAction(ResourceBundle bundle, int index, DeltaView dVView) {
    super(bundle, "SwapMenu" + index + "Action.", index, dVView);

    setId(index == 0 ? "swapMenu0" : "swapMenu1");
    setActionDefinitionId(index == 0 ? "com.garmedor.ui.file.swapMenu0" : "com.garmedor.ui.file.swapMenu1");
  }

  //
  // Methods - Menu Item
  //

  private Role destination() {
    // Copies the other roles into an array in the set's iteration order and returns the one at
    // index; the index must be below the set size or the array access throws.
    Set<Role> other = Relation.others(source(), true);
    int i = 0;
    Role[] roles = new Role[other.size()];
    for (Role role : other) {
      roles[i++] = role;
    }
    return roles[index];
  }

  public String getText() {
    DeltaView dView = deltaView();
    // Falls back to the bundle label when the view has no input or either role is missing.
    if (dView.getInput() == null || source() == null || destination() == null) {
      return super.getText();
    }
    boolean isThreeWay = dView.isThreeWay();
    return NLS.bind(
      UIMsg.SwapAction_menuItem_label,
      source().getDisplayName(isThreeWay),
      destination().getDisplayName(isThreeWay)
    );
  }

  public void run() {
    App.instance().viewBoss().viewDoc(deltaView(), true, source(), destination(), false, true);
  }

  //
  // Methods - MenuAction
  //

  protected Role source() {
    return deltaView().getFocusRole();
  }

  //
  // Methods - IUpdate
  //

  public void update() {
    // Three-way views leave the entry enabled; in two-way views the setEnabled call at the end
    // decides, based on the Role.TWO check.
    boolean isMenuItemEnabled = true;
    boolean isThreeWay = deltaView().isThreeWay();
    if (!isThreeWay) {
      Role last = Relation.lastRole(isThreeWay);
      setEnabled(last == Role.TWO);
      // In two-way mode no swap may involve Role.TWO
      if (source() == Role.TWO || destination() == Role.TWO) {
        isMenuItemEnabled = false;
      }
    }
    setEnabled(isMenuItemEnabled);
  }
}
