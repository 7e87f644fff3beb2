package com.norvabex.dw.ui.chrome;

import com.garmedor.chrome.toolbar.IDropdownPresenter;
import com.garmedor.ui.actions.IMenuProvider;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Opens a pop-up menu that an {@link IMenuProvider} fills afresh on each show, under the toolbar
 * button.
 */
public final class ToolbarMenuProviderPresenter implements IDropdownPresenter {
  private final IMenuProvider provider;

  public ToolbarMenuProviderPresenter(IMenuProvider provider) {
    if (provider == null)
      throw new IllegalArgumentException("provider");
    this.provider = provider;
  }

  @Override
  public void show(Control anchor, Rectangle displayAnchorBounds) {
    if (anchor == null || anchor.isDisposed() || displayAnchorBounds == null)
      return;
    Menu menu = new Menu(anchor.getShell(), SWT.POP_UP);
    provider.populateMenu(menu);
    menu.setLocation(displayAnchorBounds.x, displayAnchorBounds.y + displayAnchorBounds.height);
    // Disposed after the hide event, so a selection delivered after it still finds its item.
    menu.addListener(SWT.Hide, e -> anchor.getDisplay().asyncExec(() -> {
      if (!menu.isDisposed())
        menu.dispose();
    }));
    menu.setVisible(true);
  }
}
