/*
 * Computes the next diff pane role for tab navigation and prints a composite's tab list for
 * inspection.
 */
package com.norvabex.ui;

import com.garmedor.script.Role;
import com.garmedor.ui.DiffView;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public final class TabOrderUtil {
  /**
   * Forward goes REF, TWO, ONE, REF in a three-way view and REF, ONE, REF otherwise. Backward is
   * the reverse: REF, ONE, TWO, REF in a three-way view, or REF, ONE, REF. A null argument throws
   * NullPointerException, and any other role throws IllegalArgumentException.
   */
  public static Role nextRoleInTabOrder(DiffView dView_, Role current_,
      boolean forward_) {
    Role retValue;
    if (dView_ == null) {
      throw new NullPointerException("dView");
    }
    if (current_ == null) {
      throw new NullPointerException("current");
    }
    if (forward_) {
      if (current_ == Role.REF) {
        retValue = dView_.isThreeWay() ? Role.TWO
            : Role.ONE;
      } else if (current_ == Role.ONE) {
        retValue = Role.REF;
      } else if (current_ == Role.TWO) {
        retValue = Role.ONE;
      } else {
        throw new IllegalArgumentException("current");
      }
    } else {
      if (current_ == Role.REF) {
        retValue = Role.ONE;
      } else if (current_ == Role.ONE) {
        retValue = dView_.isThreeWay() ? Role.TWO
            : Role.REF;
      } else if (current_ == Role.TWO) {
        retValue = Role.REF;
      } else {
        throw new IllegalArgumentException("current");
      }
    }
    return retValue;
  }

  /**
   * Writes each control in the tab list, with its native handle in hexadecimal, to standard
   * output.
   */
  public static void printTabOrder(Composite parent_) {
    Control[] tabList = parent_.getTabList();
    for (int i = 0; i < tabList.length; i++) {
      System.out.println(tabList[i] + ": "
          + Long.toHexString(tabList[i].handle));
    }
  }
}
