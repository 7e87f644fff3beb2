/*
 * A controller for binary diff views that either starts a byte-by-byte comparison at once or first
 * asks the user. It listens to its BinDiffDoc: when the job starts it hands the job to the view so
 * it can be cancelled, and when the job is done it shows the result alert. initiateComparison runs
 * from showAlerts for the first document and from connect for later ones. It prompts only for
 * documents that can also be compared as text or are images; the answer either runs the comparison
 * or turns byte-by-byte mode off and reloads the documents.
 */
package com.garmedor.bin.internal.ui;

import com.garmedor.DiffDoc;
import com.garmedor.DiffDocAdapter;
import com.garmedor.ResourceDelta;
import com.garmedor.bin.internal.BinDiffDoc;
import com.garmedor.bin.internal.Msg;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffDocListener;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.script.Role;
import com.garmedor.text.ui.TextDiffController;
import com.garmedor.ui.Alert;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.IAlertService;
import com.garmedor.ui.UriChooserBoss;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.io.ContentType;

import org.eclipse.swt.SWT;

public class BinDiffController extends TextDiffController
{
  private static final String COMPARE_BBB = "COMPARE_BBB";
  /**
   * alertShown is set once any prompt is handled and stops connect from starting more comparisons;
   * bbbAlertShown is set when the prompt closes, after which initiateComparison compares without
   * asking.
   */
  private boolean alertShown = false;
  private boolean bbbAlertShown = false;
  /**
   * A single listener instance, so connect and dispose can remove exactly what was added.
   */
  private final IDiffDocListener onDiffDoc = new DiffDocAdapter()
  {
    public void comparing()
    {
      view().setCancelableJob(diffDoc().differencerJob());
    }

    public void done()
    {
      view().setCancelableJob(null);
      BinDiffController.this.done();
    }
  };


  public BinAlerts alerts()
  {
    // Built lazily into the inherited alerts field, which holds a BinAlerts from then on.
    if (alerts == null) {
      alerts = new BinAlerts(this);
    }
    return (BinAlerts) alerts;
  }

  public IDiffModel createDiffModel()
  {
    // No diff model while comparing byte-by-byte
    return diffDoc().getCompareBbb() ? null : super.createDiffModel();
  }

  public void dispose()
  {
    if (model() != null) {
      ((DiffDoc) model()).removeDiffDocListener(onDiffDoc);
    }
  }

  public BinDiffDoc diffDoc()
  {
    return (BinDiffDoc) super.model();
  }

  protected void done()
  {
    ResourceDelta result = diffDoc().diffResult();
    // The result can be null, for example when the job ended on an I/O error before any run
    // succeeded.
    if (diffDoc().getCompareBbb() && result != null) {
      alerts().showCompareByteByByteResut(true, result);
    }
  }

  private String getAlertText()
  {
    ContentType ctOriginal = diffDoc().originalContentType();
    String text;
    // Images are checked before text, so this order decides which prompt a type that is both gets.
    if (ctOriginal.isImage()) {
      text = diffDoc().canCompareAsText()
          ? Msg.BinAlerts_promptImageBbbAndText
          : Msg.BinAlerts_promptImageBbb;
    }
    else if (ctOriginal.isText(false)) {
      text = Msg.BinAlerts_promptTextBbb;
    }
    else {
      text = Msg.BinAlerts_promptBbb;
    }
    return text;
  }

  private void initiateComparison()
  {
    BinDiffDoc binDoc = diffDoc();
    // Other documents skip the prompt and are compared at once.
    if (binDoc.canCompareAsText() || binDoc.originalContentType().isImage()) {
      // Without a ready alert service, or once the prompt has been answered, the comparison starts
      // directly.
      if (view().isAlertServiceReady() && !bbbAlertShown) {
        showCompareBbbAlert(true);
      }
      else {
        binDoc.compareByteByByte();
      }
    }
    else {
      binDoc.compareByteByByte();
    }
  }

  public void connect(IMvcModel mvcModel, IMvcView mvcView)
  {
    // The listener leaves the previous model before it is added to the new one, which may be the
    // same document.
    IDiffDoc oldModel = model();
    if (oldModel != null) {
      oldModel.removeDiffDocListener(onDiffDoc);
    }
    super.connect(mvcModel, mvcView);
    if (mvcModel instanceof BinDiffDoc) {
      BinDiffDoc bdDoc = (BinDiffDoc) mvcModel;
      bdDoc.addDiffDocListener(onDiffDoc);
      // The new document is compared only if there was a previous one and no prompt has been
      // shown yet; the first document is compared from showAlerts.
      if (oldModel != null && !alertShown) {
        initiateComparison();
      }
    }
  }

  public void showAlerts()
  {
    initiateComparison();
  }

  private void showCompareBbbAlert(boolean show)
  {
    // Set even when hiding, which still blocks comparisons that connect would start.
    alertShown = true;
    // Any earlier result alert is removed first, so the prompt and an old verdict never show
    // together.
    alerts().showCompareByteByByteResut(false, null);
    IAlertService alertService = alerts().service();
    IAlert alert = alertService.getAlert(COMPARE_BBB);
    if (alert != null) {
      if (show) {
        alert.setText(getAlertText());
      }
      else {
        alertService.removeAlert(alert.getKey());
      }
    }
    else {
      if (show) {
        // With only YES offered, the user of a document that cannot be compared as text can only
        // confirm.
        int style = diffDoc().canCompareAsText() ? SWT.YES | SWT.NO : SWT.YES;
        alertService.addAlert(new Alert(COMPARE_BBB, getAlertText(), style)
        {
          public void dispose()
          {
            bbbAlertShown = true;
            // Any return code other than YES counts as declining.
            if (getReturnCode() == SWT.YES) {
              diffDoc().compareByteByByte();
            }
            else {
              // Turning the mode off lets createDiffModel and getDeltas return the ordinary text
              // results and makes the document drop later job results.
              diffDoc().setCompareBbb(false);
              UriChooserBoss ucBoss = view().uriChooserBoss();
              // No reload when there is no chooser boss or the ONE chooser is already disposed.
              if (ucBoss != null && !ucBoss.uriChooser(Role.ONE).isDisposed()) {
                view().reloadDocuments();
              }
            }
            super.dispose();
          }
        });
      }
    }
  }

  public BinDiffView view()
  {
    return (BinDiffView) super.view();
  }
}
