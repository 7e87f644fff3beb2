/*
 * Gives scripts a handle on one comparison document. The entry holds only the document's UUID and
 * looks the document up through the application's document manager on every call. Name, creation
 * time, roles, type and URIs are all read from that document at call time. A Settings object for
 * the same id is built once in the constructor. deltaView runs its lookup through the UI executor
 * and passes the result out through a one-element array.
 */
package com.garmedor.internal.script;

import com.garmedor.DocType;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.script.UriInfo;
import com.garmedor.ui.DeltaView;
import com.norvabex.ui.concurrency.UiExecutor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.commands.common.EventManager;

/**
 * Describes a history entry.
 * <p>
 * <code>HistoryEntry</code>s are the objects that keep track of each
 * comparison performed.
 */
public class HistoryEntry extends EventManager implements com.garmedor.script.HistoryEntry {
   //==============================================================================================
   private static IApp app = com.garmedor.App.instance();

   //==============================================================================================
   private UUID docId;
   /**
    * Built with the id given to the constructor; setId does not rebuild it, so after setId it
    * still refers to the old id.
    */
   private com.garmedor.script.Settings settings;
   boolean async;

   //==============================================================================================
   public HistoryEntry(UUID docId) {
      this.docId = docId;
      settings = new Settings(null, docId, null, null);
   }

   //==============================================================================================
   protected IDeltaDoc deltaDoc() {
      // Looked up on every call, so after setId the entry points at the new document.
      return app.docBoss().get(this.docId);
   }

   //==============================================================================================
   protected IDeltaModel deltaModel() {
      return this.deltaDoc().diffModel(0);
   }

   //==============================================================================================
   /**
    * Returns the first view showing this entry's document, looked up on the UI thread.
    *
    * @return the view, or <code>null</code> if there is none
    */
   public DeltaView deltaView() {
      // A one-element array carries the result out, because the anonymous Runnable cannot assign a
      // local variable.
      final DeltaView[] dView = new DeltaView[1];

      UiExecutor.instance().execute(new Runnable() {
         @Override
         public void run() {
            List<DeltaView> views = app.viewBoss().viewsOnDoc(deltaDoc().getId());
            // When several views show the document, the first one in the list is returned.
            dView[0] = !views.isEmpty() ? views.get(0) : null;
         }
      });

      return dView[0];
   }

   //==============================================================================================
   public UUID getId() {
      return docId;
   }

   //==============================================================================================
   @Deprecated
   public void setId(UUID id) {
      this.docId = id;
   }

   //==============================================================================================
   @Override
   public final long getCreationTime() {
      return deltaDoc().getTimeCreated();
   }

   //==============================================================================================
   @Override
   public final String getDisplayCreationTime() {
      return deltaDoc().displayCreationTime();
   }

   //==============================================================================================
   @Override
   public final String getName() {
      return this.deltaDoc().getName();
   }

   //==============================================================================================
   @Override
   public String[] getPaths() {
      UriInfo[] uriInfos = this.getUriInfos();
      String[] paths = new String[uriInfos.length];
      for (int uiIx = 0; uiIx < uriInfos.length; ++uiIx)
         paths[uiIx] = uriInfos[uiIx].getUri();
      return paths;
   }

   //==============================================================================================
   @Override
   public final Role[] getRoles() {
      Set<Role> roles = deltaDoc().roles();
      return deltaDoc().roles().toArray(new Role[roles.size()]);
   }

   //==============================================================================================
   @Override
   public final com.garmedor.script.Settings getSettings() {
      return settings;
   }

   //==============================================================================================
   @Override
   public final com.garmedor.script.Comparison.Type getType() {
      DocType docType = deltaDoc().docType(0);
      // Only FOLDER and IMAGE are mapped explicitly; any other DocType is reported as TEXT.
      switch (docType) {
         case FOLDER:
            return com.garmedor.script.Comparison.Type.FOLDER;
         case IMAGE:
            return com.garmedor.script.Comparison.Type.IMAGE;
         default:
            return com.garmedor.script.Comparison.Type.TEXT;
      }
   }

   //==============================================================================================
   @Override
   public UriInfo[] getUriInfos() {
      IDeltaDoc dDoc = this.deltaDoc();
      Map<Role, com.garmedor.UriInfo> uriInfos = dDoc.uriInfos();
      Set<Role> roles = dDoc.roles();
      // The array is sized by the role count and indexed by role.toInt(), so the role ints are
      // taken to run from 0 to size-1; for example, two roles fill slots 0 and 1.
      UriInfo[] _uriInfos = new UriInfo[roles.size()];
      for (Role role : roles)
         _uriInfos[role.toInt()] = UriInfoUtil.toScript(uriInfos.get(role));
      return _uriInfos;
   }

   //==============================================================================================
   @Override
   public final void setName(String name) {
      deltaDoc().setName(name);
   }

   //==============================================================================================
   @Override
   public String toString() {
      return this.deltaDoc().toString();
   }

   //==============================================================================================
}
