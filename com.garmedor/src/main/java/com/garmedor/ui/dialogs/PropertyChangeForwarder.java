/*
 * Relays param property changes to the dialog's propertyChange, so one listener instance can be
 * added to every param and later removed.
 */
package com.garmedor.ui.dialogs;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

final class PropertyChangeForwarder implements IPropertyChangeListener {
  final LicenseDialog dialog;

  PropertyChangeForwarder(final LicenseDialog dialog) {this.dialog = dialog;}

  public void propertyChange(final PropertyChangeEvent event) {
    dialog.propertyChange(event);
  }
}
