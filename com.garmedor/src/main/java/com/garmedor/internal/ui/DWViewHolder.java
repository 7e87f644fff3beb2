/*
 * Keeps one tab per triad of an IDeltaDoc and builds each tab's view through a factory chosen by
 * that triad's DocType. createViews must run first, because it stores the document and editor site
 * that createView and later calls read. It trims or extends the tab folder to match the triad
 * count and labels new tabs with the type's name and image. It then hands the site and document to
 * every view that already exists and shows alerts on view 0. activeViewChanged moves focus to the
 * newly selected view and then notifies listeners.
 */
package com.garmedor.internal.ui;

import com.garmedor.DocType;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.ViewFactory;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.jface.util.ViewHolder;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorSite;

public class DWViewHolder extends ViewHolder {

   private static final Logger LOG = LoggerFactory.getLogger(DWViewHolder.class);

   protected IDeltaDoc dDoc;
   private IEditorSite site;

   public DWViewHolder(Composite parent) {
      super(parent);
   }

   @Override
   protected void activeViewChanged(int oldIx, int newIx) {
      // Reselecting the same tab neither moves focus nor fires a change event.
      if (oldIx == newIx) return;

      IMvcView view = view(newIx, true);
      view.control().setFocus();
      assert view.equals(activeView());//make sure that there isn't any code change that would break this assumption

      fireActiveViewerChanged(oldIx, newIx);
   }

   @Override
   protected IMvcView createView(Composite parent, int index) {
      // The tab index is used as the triad index, so dDoc must already be set by createViews.
      DocType docType = dDoc.docType(index);
      IMvcView view = ViewFactory.getFactory(docType.viewFactoryId()).createDiffView(parent, index);
      if (view instanceof DeltaView) ((DeltaView)view).setSite(site);
      ((Viewer)view).setInput(dDoc);

      return view;
   }

   @Override
   public void createViews(Object dDoc, IEditorSite site) {
      // This is an identity check, so passing the same document again leaves tabs, views and site
      // untouched.
      if (this.dDoc != dDoc) {
         this.dDoc = (IDeltaDoc)dDoc;
         this.site = site;

         int triadCount = this.dDoc.triadCount();
         int tabCount = tabFolder.getItemCount();
         if (triadCount != tabCount) {
            // Tabs below this index are kept. For example, 3 triads and 5 tabs give 3, so tabs 4
            // and 3 are disposed; 5 triads and 3 tabs give 3, so tabs 3 and 4 are added.
            int beginIx = Math.min(triadCount, tabCount);
            boolean updateLayout = false;

            // Disposing from the end keeps the indices of the remaining tabs valid during the
            // loop.
            for (int tabIx = tabCount-1; tabIx >= beginIx; tabIx--) {
               tabFolder.getItem(tabIx).dispose();
               updateLayout = true;
            }

            for (int triadIx = beginIx; triadIx < triadCount; triadIx++) {
               CTabItem tabItem = addTab();
               DocType docType = this.dDoc.docType(triadIx);
               tabItem.setText(docType.displayName());

               final String ID = "''{0}'' DocType";
               Image image = docType.image();
               if ((image == null) || image.isDisposed()) {
                  // A missing or disposed image is only logged, and the tab is still added without
                  // an image.
                  LOG.error(NLS.bind("Invalid image for " + ID, docType));
               }
               else {
                  tabItem.setImage(image);
               }

               updateLayout = true;
            }

            if (updateLayout) {
               updateLayout();
            }

            view(0, true);
         }

         // Views that existed before this call get the new site and input here, since createView
         // applies them only to views it builds afterwards.
         for (IMvcView view : views(false)) {
            if (view instanceof DeltaView) ((DeltaView)view).setSite(site);
            ((Viewer)view).setInput(dDoc);
         }

         ((DeltaView)view(0, false)).showAlerts();
      }
   }

   public IEditorSite getSite() {
      return site;
   }
}
