/*
 * Enables and runs stepping to the next or previous edit in a DeltaView; the two directions use
 * the ids nextEdit and previousEdit. Delta and selection changes rerun update(), which enables the
 * action only while the view, as an IEditIterator, has an edit in its direction. run() moves to
 * that edit and then refreshes both itself and the opposite action, because a move changes what
 * lies on each side.
 */
package com.garmedor.ui.actions;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IDeltaNotifier;
import com.garmedor.ui.IEditIterator;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.util.IDisposable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Action to go to the next or previous edit.
 */
public class GotoEditAction extends Action implements IUpdate, IDisposable {

   private final Goto go;
   private DeltaView dView;

   public GotoEditAction( Goto go, DeltaView dView ) {
      this.go = go;
      this.dView = dView;
      if( this.go == Goto.NEXT ) {
         setId( "nextEdit" );
         setActionDefinitionId( "com.garmedor.ui.navigate.nextEdit" );
      }
      else {
         setId( "previousEdit" );
         setActionDefinitionId( "com.garmedor.ui.navigate.previousEdit" );
      }
      // The listener is added to the view and removed from it in dispose().
      dView.addDeltaListener( onDelta );
   }

   /**
    * Registered by the constructor; both callbacks just recompute enablement.
    */
   private final IDeltaListener onDelta = new IDeltaListener() {

      @Override
      public void deltasChanged() {
         update();
      }

      @Override
      public void selectionChanged( boolean reveal ) {
         update();
      }

   };

   @Override
   public void dispose() {
      // Idempotent: once dView is null, run() returns early and update() disables the action,
      // because null fails the instanceof test.
      if( dView != null ) {
         dView.removeDeltaListener( onDelta );
         IDeltaDoc dDoc = dView.getInput();
         // This runs on dispose; it also clears the listener from the input document's listener list.
         if( dDoc instanceof IDeltaNotifier ) {
            ((IDeltaNotifier)dDoc).removeDeltaListener( onDelta );
         }
         dView = null;
      }
   }

   @Override
   public void run() {
      if( dView == null ) {
         return;
      }
      // Unchecked cast: the view must implement IEditIterator, or run() throws ClassCastException.
      IEditIterator editIt = (IEditIterator)dView;
      IAction otherGoto = null;
      if( editIt != null ) {
         if( go == Goto.NEXT ) {
            editIt.nextEdit();
            // The opposite action is looked up by id in the controller, so the ids must match
            // those set in the constructor.
            otherGoto = dView.controller().getAction( "previousEdit" );
         }
         else {
            editIt.previousEdit();
            otherGoto = dView.controller().getAction( "nextEdit" );
         }
      }
      update();
      // Skipped when the controller has no such action or when that action does not implement
      // IUpdate.
      if( otherGoto instanceof IUpdate ) {
         ((IUpdate)otherGoto).update();
      }
   }

   @Override
   public void update() {
      boolean enabled = false;
      if( dView instanceof IEditIterator ) {
         IEditIterator editIt = (IEditIterator)dView;
         enabled = go == Goto.NEXT ? editIt.hasNextEdit() : editIt.hasPreviousEdit();
      }
      setEnabled( enabled );
   }

}
