/*
 * Shows, updates or removes the one informational alert with key COMPARE_BBB_RESULT, which reports
 * the byte-by-byte outcome of a ResourceDelta.
 */
package com.garmedor.bin.internal.ui;

import com.garmedor.Msg;
import com.garmedor.ResourceDelta;
import com.garmedor.text.ui.TextAlerts;
import com.garmedor.ui.Alert;
import com.garmedor.ui.DiffController;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;

public class BinAlerts extends TextAlerts
{
  private static final String COMPARE_BBB_RESULT = "COMPARE_BBB_RESULT";


  public BinAlerts(DiffController controller)
  {
    super(controller);
  }

  protected BinDiffController controller()
  {
    return (BinDiffController) super.controller();
  }

  public void showCompareByteByByteResut(boolean show, ResourceDelta delta)
  {
    // The delta is read only when showing, so a hide call may pass null.
    String text = "";
    if (show) {
      // An added or deleted delta gets the fixed moreFiles message instead of a same or changed
      // verdict.
      if (delta.isDeleted() || delta.isAdded()) {
        text = com.garmedor.bin.internal.Msg.BinAlerts_moreFiles;
      }
      else {
        String diff = delta.isSame() ? Msg.DeltaKind_same : Msg.DeltaKind_changed;
        // The same or changed word is lowercased before it is put into the filesAre pattern.
        text = NLS.bind(com.garmedor.bin.internal.Msg.BinAlerts_filesAre, diff.toLowerCase());
      }
    }

    IAlertService alertService = service();
    // An existing alert is updated in place, so repeated results do not stack.
    IAlert alert = alertService.getAlert(COMPARE_BBB_RESULT);
    if (alert != null) {
      if (show) {
        alert.setText(text);
      }
      else {
        alertService.removeAlert(alert.getKey());
      }
    }
    else {
      // Hiding when no alert exists does nothing.
      if (show) {
        alertService.addAlert(
            new Alert(COMPARE_BBB_RESULT, text, SWT.ICON_INFORMATION, SWT.YES));
      }
    }
  }
}
