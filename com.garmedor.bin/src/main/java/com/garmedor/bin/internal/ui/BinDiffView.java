/*
 * A text diff view for binary documents that uses a BinDiffController and hides text deltas while
 * byte-by-byte mode is on. reloadDocuments re-reads the non-empty persistable documents of triad 0
 * and then refreshes the content once; the controller calls it after the user declines the byte
 * comparison.
 */
package com.garmedor.bin.internal.ui;

import com.garmedor.IPersistable;
import com.garmedor.bin.internal.BinDiffDoc;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDoc;
import com.garmedor.text.ui.TextDiffView;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class BinDiffView extends TextDiffView
{
  private static final Logger LOG = LoggerFactory.getLogger(BinDiffView.class);


  public BinDiffView(final Composite parent, int style)
  {
    super(parent, style);

    if (LOG.isInfoEnabled())
      LOG.info("C-tor: " + BinDiffView.class.getSimpleName());
  }

  public BinDiffController controller()
  {
    return (BinDiffController) super.controller();
  }

  protected BinDiffController createController()
  {
    return new BinDiffController();
  }

  public List<DiffRange> getDeltas()
  {
    // The cast expects the input to be a BinDiffDoc; in byte-by-byte mode the view shows no
    // ranges.
    if (((BinDiffDoc) super.getInput()).getCompareBbb()) {
      return Collections.emptyList();
    }
    return super.getDeltas();
  }

  protected void inputChanged(Object newObject, Object oldObject)
  {
    if (LOG.isInfoEnabled())
      LOG.info("BinDiffView: inputChanged");

    super.inputChanged(newObject, oldObject);
  }

  public void reloadDocuments()
  {
    // With no input there is nothing to reload or refresh.
    if (getInput() == null) {
      return;
    }
    Collection<IDoc> docs = getInput().triad(0).values();
    for (IDoc doc : docs) {
      // Empty documents and those that cannot persist are left as they are.
      if (!doc.isEmpty() && doc instanceof IPersistable) {
        ((IPersistable) doc).doLoad(null, null);
      }
    }
    // Runs once after all loads, so the view is refreshed a single time.
    updateContent();
  }
}
