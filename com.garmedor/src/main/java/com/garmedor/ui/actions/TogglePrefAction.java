/*
 * Check-box action bound to one boolean preference: the checked state is read from the store each
 * time it is asked for, and run flips the stored value. Must not be used after dispose, which
 * drops the store.
 */
package com.garmedor.ui.actions;

import com.garmedor.internal.GarmeDorPlugin;
import com.norvabex.util.IDisposable;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;

public class TogglePrefAction extends ResourceAction
  implements IDisposable {

  //
  // Fields
  //

  private IPreferenceStore prefs;
  private final String strPrefKey;

  //
  // Constructor
  //

  public TogglePrefAction(ResourceBundle bundle, String prefix, IPreferenceStore prefs, String strPrefKey) {
    super(GarmeDorPlugin.getPluginId(), bundle, prefix, Action.AS_CHECK_BOX);

    this.prefs = prefs;
    this.strPrefKey = strPrefKey;
  }

  //
  // Methods
  //

  public void dispose() {
    prefs = null;
  }

  /**
   * Reading live keeps the check mark in step with changes made elsewhere, such as a settings
   * page.
   */
  public boolean isChecked() {
    return prefs.getBoolean(strPrefKey);
  }

  public void run() {
    // Flips the stored value rather than the widget state, so the two cannot drift apart.
    boolean enabled = !prefs.getBoolean(strPrefKey);
    prefs.setValue(strPrefKey, enabled);
  }
}
