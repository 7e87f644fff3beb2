/*
 * Base class for toolbar split buttons whose arrow opens a popup menu. Subclasses supply
 * getMenuActions; menuAboutToShow fills the menu from that list through populatePopupMenu, logging
 * each stage through ToolbarDropdownDiagnostics. Exceptions thrown while filling are logged as
 * presenter exceptions and then rethrown. runToolbarPrimary makes up an Event so a click on the
 * main segment runs the same runWithEvent path as other triggers.
 */
package com.garmedor.ui.actions;

import com.garmedor.internal.GarmeDorPlugin;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Toolbar split-button dropdown ({@link IMenuListener2} popup at the arrow).
 *
 * <p>The popup menu is filled from {@code getMenuActions()} every time it is shown; a null entry
 * becomes a {@link Separator}. {@link #runToolbarPrimary()} runs the action for the primary segment.</p>
 */
public abstract class ToolbarPopupDropdownAction extends DropdownMenuAction implements IMenuListener2 {

  protected ToolbarPopupDropdownAction(final ResourceBundle bundle, final String prefix, final IWorkbenchWindow window) {
    // Delegates with this plugin's id.
    this(GarmeDorPlugin.getPluginId(), bundle, prefix, window);
  }

  protected ToolbarPopupDropdownAction(final String pluginId, final ResourceBundle bundle, final String prefix,
    final IWorkbenchWindow window) {
    super(pluginId, bundle, prefix, window, false);
  }

  public void runToolbarPrimary() {
    ToolbarDropdownDiagnostics.logToolbarDropdown(dropdownSource(), "primary segment");
    ToolbarDropdownDiagnostics.logLifecycle(dropdownSource(), "ACTION primary-click");
    // The made-up event carries only a display; off the UI thread Display.getCurrent is null, so
    // the default display is used.
    Event event = new Event();
    Display display = Display.getCurrent();
    if (display == null) {
      display = Display.getDefault();
    }
    event.display = display;
    runWithEvent(event);
  }

  @Override
  public void menuAboutToShow(IMenuManager mgr) {
    ToolbarDropdownDiagnostics.logToolbarDropdown(dropdownSource(), "menuAboutToShow");
    ToolbarDropdownDiagnostics.logLifecycle(dropdownSource(), "MENU creating");
    try {
      final List<IAction> actions = getMenuActions();
      ToolbarDropdownDiagnostics.logToolbarDropdown(dropdownSource(),
        "menu populated with " + actions.size() + " entries");
      ToolbarDropdownDiagnostics.logLifecycle(dropdownSource(),
        "MENU populated itemCount=" + actions.size());
      populatePopupMenu(mgr, actions);
    } catch (RuntimeException ex) {
      // Rethrown after logging so JFace still sees the failure.
      ToolbarDropdownDiagnostics.logPresenterException(dropdownSource(), "menuAboutToShow", ex);
      throw ex;
    }
  }

  @Override
  public void menuAboutToHide(IMenuManager mgr) {
    ToolbarDropdownDiagnostics.logToolbarDropdown(dropdownSource(), "menuAboutToHide");
  }

  /**
   * Appends the actions in list order and does not remove items already in mgr.
   */
  protected static void populatePopupMenu(final IMenuManager mgr, final List<IAction> actions) {
    for (IAction a : actions) {
      if (a == null) {
        mgr.add(new Separator());
      } else {
        mgr.add(new ActionContributionItem(a));
      }
    }
  }

  /**
   * Lets a subclass release the contribution items it added to the popup.
   */
  protected static void disposePopupMenuItems(final IMenuManager mgr) {
    for (IContributionItem item : mgr.getItems()) {
      item.dispose();
    }
  }

  /**
   * Defaults to the runtime simple class name, so a subclass shows its own name in log lines; an
   * anonymous subclass gives an empty string.
   */
  protected String dropdownSource() {
    return getClass().getSimpleName();
  }
}
