/*
 * Disposes the dialog's required-marker color when the params composite is disposed, then nulls
 * the field so a repeated event does nothing.
 */
package com.garmedor.ui.dialogs;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class RequiredColorDisposer implements Listener {
  final LicenseDialog dialog;

  RequiredColorDisposer(final LicenseDialog dialog) {
    this.dialog = dialog;
  }

  public void handleEvent(final Event event) {
    if (dialog.requiredColor != null) {
      dialog.requiredColor.dispose();
      dialog.requiredColor = null;
    }
  }
}
