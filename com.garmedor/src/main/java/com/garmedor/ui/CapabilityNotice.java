package com.garmedor.ui;

import com.garmedor.Capability;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Tells the user that a capability is not available in the launched edition.
 */
public final class CapabilityNotice {

  private static final Logger LOG = LoggerFactory.getLogger(CapabilityNotice.class);

  private CapabilityNotice() {
  }

  /**
   * Shows the capability's "unavailable" message; off the UI thread it is shown asynchronously,
   * without a display it is only logged.
   */
  public static void show(final Capability capability) {
    final String message = capability.unavailableMessage();
    LOG.info(message);
    Display display = Display.getCurrent();
    if (display != null) {
      MessageDialog.openInformation(UiUtil.getActiveWindowShell(), capability.displayName(), message);
      return;
    }
    display = Display.getDefault();
    if (display != null && !display.isDisposed()) {
      display.asyncExec(() -> MessageDialog.openInformation(UiUtil.getActiveWindowShell(),
          capability.displayName(), message));
    }
  }
}
