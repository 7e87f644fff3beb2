/*
 * Menu entry that reopens a document from the history through the application's view manager;
 * dispose() drops the document reference.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.ui.UIMsg;
import com.norvabex.util.IDisposable;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;

public class HistoryAction extends Action implements IDisposable {

   private IDeltaDoc historyEntry;

   public HistoryAction( IDeltaDoc doc, int docIx ) {
      this.historyEntry = doc;
      // The label shows a 1-based position, so docIx 0 appears as 1, followed by the document's
      // display name.
      String text = NLS.bind( UIMsg.MenuCombo_menuItem, Integer.valueOf( docIx + 1 ), historyEntry.displayName() );
      setText( text );
   }

   @Override
   public void dispose() {
      historyEntry = null;
   }

   @Override
   public void run() {
      App.instance().viewBoss().viewDoc( historyEntry, true );
   }

}
