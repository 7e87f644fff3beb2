/*
 * Handles mouse-down on multi-line param fields: when some text is already selected, the click
 * selects all of it instead.
 */
package com.garmedor.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

final class TextSelectAllListener implements Listener {
  final LicenseDialog dialog;

  TextSelectAllListener(final LicenseDialog dialog) {
    this.dialog = dialog;
  }

  public void handleEvent(final Event event) {
    Text text = (Text) event.widget;

    switch (event.type) {
      case SWT.MouseDown: {
        // With nothing selected the click acts as usual; other event types are not expected,
        // because this listener is only registered for MouseDown.
        if (text.getSelectionCount() > 0) {
          text.selectAll();
        }

        break;
      }

      default: {
        assert false;
      }
    }
  }
}
