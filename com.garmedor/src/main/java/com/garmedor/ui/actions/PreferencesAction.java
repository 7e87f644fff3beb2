/*
 * Offers a dropdown toolbar action whose menu, built in populateMenu, holds comparison toggles
 * bound to the composite input's preference store, an editor-wide whitespace toggle for text
 * inputs, and an optional context preferences action fetched from the merge viewer's controller. A
 * plain click runs that same context action. The action is enabled only while a merge viewer is
 * available, and this is rechecked whenever the workbench part changes.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ICompositeInput;
import com.garmedor.ImageConstants;
import com.garmedor.InputType;
import com.garmedor.Messages;
import com.garmedor.PrefKey;
import com.norvabex.util.OSHelper;

import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.editors.text.EditorsUI;

public class PreferencesAction extends DropdownMenuAction {
  /**
   * Shared empty array returned by getMenuActions, because every menu item is added directly in
   * populateMenu instead.
   */
  private static final IAction[] NO_ACTIONS = {};

  public PreferencesAction(final ResourceBundle bundle,
      final IWorkbenchWindow window) {
    super(bundle, "PreferencesAction.", window);

    // Only on Cocoa is the 24-pixel preferences image set; other platforms keep whatever image the
    // superclass setup provides.
    if (OSHelper.IS_COCOA) {
      setImageDescriptor(ImageCache
          .getImageDescriptor(ImageConstants.PREFERENCES_24));
    }

    setId("selectedPreferences");
  }

  /**
   * May return null when the controller has no "contextPreferences" action; populateMenu and
   * runWithEvent both check for that.
   */
  private IAction getContextPreferencesAction() {
    return getMergeViewer().getController().getAction(
        "contextPreferences");
  }

  @Override
  protected IAction[] getMenuActions() {
    return NO_ACTIONS;
  }

  @Override
  public void populateMenu(final Menu menu) {
    ResourceBundle bundle = Messages.getBundleForConstructedKeys();
    ICompositeInput compositeInput = getMergeViewer().getCompositeInput();
    IPreferenceStore prefStore = compositeInput.preferences();

    IAction action = new TogglePreferenceAction(bundle,
        "TogglePreferenceAction_ignoreWhitespace.", compositeInput, prefStore,
        PrefKey.C_IGNORE_WHITESPACE.toString());
    // An index of -1 appends to the end, so menu items appear in the order they are filled here.
    new ActionContributionItem(action).fill(menu, -1);

    action = new TogglePreferenceAction(bundle,
        "TogglePreferenceAction_ignoreCase.", compositeInput, prefStore,
        PrefKey.C_IGNORE_CHAR_CASE.toString());
    new ActionContributionItem(action).fill(menu, -1);

    action = new TogglePreferenceAction(bundle,
        "TogglePreferenceAction_ignoreDelimiters.", compositeInput, prefStore,
        PrefKey.C_IGNORE_DELIMITERS.toString());
    new ActionContributionItem(action).fill(menu, -1);

    new Separator().fill(menu, -1);

    action = new TogglePreferenceAction(bundle,
        "TogglePreferenceAction_showInlineDiffs.", compositeInput, prefStore,
        PrefKey.T_SHOW_INLINE_DIFFS.toString());
    new ActionContributionItem(action).fill(menu, -1);

    // The whitespace-display toggle is offered only when the compare input reports TEXT for
    // triadType(0). It writes to the shared editors preference store rather than the input's
    // store, so no composite input is passed.
    if (getMergeViewer().getCompareInput().triadType(0) == InputType.TEXT) {
      prefStore = EditorsUI.getPreferenceStore();

      action = new TogglePreferenceAction(bundle,
          "TogglePreferenceAction_showWhitespace.", null, prefStore,
          "showWhitespaceCharacters");
      new ActionContributionItem(action).fill(menu, -1);
    }

    // The separator is added together with the context action, so the menu never ends with a lone
    // separator.
    action = getContextPreferencesAction();
    if (action != null) {
      new Separator().fill(menu, -1);
      new ActionContributionItem(action).fill(menu, -1);
    }
  }

  @Override
  public void runWithEvent(final Event event) {
    // Does nothing when the controller offers no context preferences action.
    IAction action = getContextPreferencesAction();
    if (action != null) {
      action.run();
    }
  }

  @Override
  protected void updateState() {
    // Enabled exactly when a merge viewer is present; workbenchPartChanged calls this again on
    // every part switch.
    setEnabled(getMergeViewer() != null);
  }

  @Override
  protected void workbenchPartChanged(final IWorkbenchPart part) {
    updateState();
  }
}
