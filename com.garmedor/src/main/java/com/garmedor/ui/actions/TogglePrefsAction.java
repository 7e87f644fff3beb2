/*
 * Toolbar push button that opens the settings dialog on its last shown page. It sets itself
 * enabled when built and again on every state update from PartEventAction, so it stays enabled
 * whatever the active part.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.dialogs.SettingsDialog;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchWindow;

public class TogglePrefsAction extends PartEventAction {

  //
  // Constructor
  //

  public TogglePrefsAction(ResourceBundle bundle, IWorkbenchWindow window) {
    super(GarmeDorPlugin.getPluginId(), bundle, window, "TogglePrefsAction.", Action.AS_PUSH_BUTTON);

    setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREFS_32()));
    // A separate disabled icon is set only when not on macOS.
    if (!OS.OSX) {
      setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREFS_32_DL()));
    }

    setId("selectedPrefs");
    setEnabled(true);
  }

  //
  // Methods
  //

  protected void updateState() {
    setEnabled(true);
  }

  public void runWithEvent(Event event) {
    // The event is ignored; every trigger behaves the same.
    SettingsDialog.openLastShown();
  }
}
