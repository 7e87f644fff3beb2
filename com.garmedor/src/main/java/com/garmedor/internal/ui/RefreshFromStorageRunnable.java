/*
 * Refreshes one document of a comparison view after a storage change. Image and text documents
 * recompare the whole view; other documents ask the event source to refresh from the event's
 * causes, or reload a persistable resource when there is no event. I/O failures are shown as
 * document errors in the view's alerts.
 */
package com.garmedor.internal.ui;

import com.garmedor.DocType;
import com.garmedor.IPersistable;
import com.garmedor.IStorageNotifier;
import com.garmedor.interfaces.IDoc;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.ui.DeltaView;
import com.norvabex.io.StorageEvent;

import java.io.IOException;
import java.util.Collections;

public class RefreshFromStorageRunnable implements Runnable {
  private final StorageEvent event;
  private final IDoc doc;
  private final DeltaView dView;

  public RefreshFromStorageRunnable(IDoc doc, StorageEvent event, DeltaView dView) {
    this.doc = doc;
    this.event = event;
    this.dView = dView;
  }

  /**
   * Two distinct instances are equal only when they share a view and both docs are IPersistable,
   * so a set keeps one such refresh per view.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (! (o instanceof RefreshFromStorageRunnable)) {
      return false;
    }

    RefreshFromStorageRunnable other = (RefreshFromStorageRunnable)o;
    if (dView == other.dView) {
      // persistable docs of the same view count as the same refresh
      if ((doc instanceof IPersistable) && (other.doc instanceof IPersistable)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Built from the view alone, which keeps it consistent with equals: equal instances always share
   * a view.
   */
  @Override
  public int hashCode() {
    return System.identityHashCode(dView);
  }

  @Override
  public void run() {
    DocType docType = doc.docType();
    if (docType.isImage() || docType.isText()) {
      dView.compare();
    } else if (event != null) {
       try {
        ((IStorageNotifier)event.getSource()).refreshFromStorage(event.getCauses());
      } catch (IOException ex) { dView.controller().alerts().showDocException(true, Collections.singletonMap(doc, ex)); }
     } else {
       try {
         IResource resource = doc.resource();
         if (resource instanceof IPersistableResource) {
           ((IPersistableResource)resource).load(null, null);
         }
       } catch (IOException ex) { dView.controller().alerts().showDocException(true, Collections.singletonMap(doc, ex)); }
     }
  }
}
