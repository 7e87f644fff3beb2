/*
 * Adds a group marker that always adds a separator item to a menu, and adds a toolbar item whose
 * style depends on the flex flag on Cocoa. A negative index appends the item; any other index
 * inserts it at that position.
 */
package com.norvabex.ui;

import com.norvabex.util.OS;

import org.eclipse.jface.action.AbstractGroupMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class Spacer extends AbstractGroupMarker {
  private final boolean flex;

  public Spacer(boolean flex_) {
    flex = flex_;
  }

  public Spacer(String groupName_, boolean flex_) {
    super(groupName_);
    flex = flex_;
  }

  public void fill(Menu parent, int index) {
    if (index >= 0) {
      new MenuItem(parent, SWT.SEPARATOR, index);
    } else {
      new MenuItem(parent, SWT.SEPARATOR);
    }
  }

  public void fill(ToolBar parent, int index) {
    if (index >= 0) {
      new ToolItem(parent, getStyle(), index);
    } else {
      new ToolItem(parent, getStyle());
    }
  }

  /**
   * The flex flag matters only on Cocoa, where it gives style 128 instead of SWT.SEPARATOR.
   */
  private int getStyle() {
    int retValue;
    if (OS.COCOA) {
      retValue = flex ? 128 : SWT.SEPARATOR;
    } else {
      retValue = SWT.SEPARATOR;
    }
    return retValue;
  }

  @Override
  public boolean isSeparator() {
    return true;
  }
}
