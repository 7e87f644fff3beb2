/*
 * Asks whether changed files or folders should be reloaded from storage, gathering every source
 * and refresh action added while the alert exists into one question. When the alert is disposed
 * after a Yes answer, all collected actions run asynchronously on the view's display; any other
 * answer drops them.
 */
package com.garmedor.internal.ui;

import com.garmedor.resources.IResource;
import com.garmedor.ui.Alert;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;
import com.norvabex.io.FileType;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;

public class RefreshFromStorageAlert extends Alert {
  private DeltaView dView;
  /**
   * A HashSet, so runnables that are equal by equals run only once.
   */
  private Set<Runnable> runnables = new HashSet<Runnable>();
  private Set<IResource> sources = new HashSet<IResource>();

  public RefreshFromStorageAlert(DeltaView dView, IResource source, Runnable refreshRunnable) {
    setStyle(SWT.ICON_INFORMATION|SWT.YES|SWT.NO);
    this.dView = dView;
    add(source, refreshRunnable);
  }

  /**
   * Synchronized, so concurrent adds cannot interleave the set updates with the message rebuild.
   */
  public synchronized void add(IResource source, Runnable runnable) {
    if (source == null) {
      throw new IllegalArgumentException("source");
    }

    if (runnable == null) {
      throw new IllegalArgumentException("runnable");
    }

    // A source already present is ignored together with its runnable, and the text is left
    // unchanged.
    if (! sources.contains(source)) {
      sources.add(source);
      runnables.add(runnable);

      String msg;
      int srcCount = sources.size();
      boolean singleFolder = srcCount <= 1;
      // The wording follows the type of the source just added, while the single or multiple choice
      // follows the count after adding it.
      if (source.getType() == FileType.FILE) {
        msg = singleFolder ? UIMsg.RefreshFromStorageQuestion_text_singleFile : UIMsg.RefreshFromStorageQuestion_text_multipleFiles;
      } else {
        msg = singleFolder ? UIMsg.RefreshFromStorageQuestion_text_singleFolder : UIMsg.RefreshFromStorageQuestion_text_multipleFolders;
      }

      // With sources A and B this builds "A, B, " and the trim below leaves "A, B"; the order
      // follows the HashSet.
      String names = "";
      boolean delimit = sources.size() > 1;
      Iterator<IResource> srcIt = sources.iterator();
      while (srcIt.hasNext()) {
        names += srcIt.next().getName();

        if (delimit) {
          names += ", ";
        }
      }
      if (names.endsWith(", ")) {
        names = names.substring(0, names.length() - ", ".length());
      }
      setText(NLS.bind(msg, names));
    }
  }

  @Override
  public void dispose() {
    // Clearing dView below makes a later dispose skip the runnables.
    if (dView != null) {
      if (getReturnCode() == SWT.YES) {
        UiExecutor.instance().asyncExec(dView.getControl().getDisplay(), new Runnable() {
          public void run() {
            for (Runnable runnable : runnables) {
              runnable.run();
            }
          }
        });
      }
      dView = null;
    }
    super.dispose();
  }
}
