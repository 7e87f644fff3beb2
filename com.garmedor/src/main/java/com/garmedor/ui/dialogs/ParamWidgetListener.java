/*
 * Forwards each event from a bound param widget to the dialog's handleParamEvent, which acts
 * according to its type.
 */
package com.garmedor.ui.dialogs;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class ParamWidgetListener implements Listener {
  final LicenseDialog dialog;

  ParamWidgetListener(final LicenseDialog dialog) {this.dialog = dialog;}

  public void handleEvent(final Event event) {
    dialog.handleParamEvent(event);
  }
}
