package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;
import com.garmedor.ui.actions.DropdownMenuAction;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Opens a {@link DropdownMenuAction}'s own dropdown (its control shell or its menu) under the
 * toolbar button.
 */
public final class ToolbarDropdownControlPresenter implements IDropdownPresenter {
  private final DropdownMenuAction action;

  public ToolbarDropdownControlPresenter(DropdownMenuAction action) {
    if (action == null)
      throw new IllegalArgumentException("action");
    this.action = action;
  }

  @Override
  public void show(Control anchor, Rectangle displayAnchorBounds) {
    action.openDropdown(anchor, displayAnchorBounds);
  }
}
