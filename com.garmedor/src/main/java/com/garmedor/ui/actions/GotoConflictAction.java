/*
 * Enables and runs stepping to the next or previous conflict delta in a DeltaView, with one
 * instance per direction and per placement (toolbar or not). The constructor registers a delta
 * listener on the view and display-wide key filters. Delta changes, selection changes and flips of
 * the Shift (MOD2) state all lead to update(), which enables the action only for a three-way view
 * that has a conflict in the chosen direction. run() asks the view, as an IDeltaIterator, to move
 * to that conflict. dispose() detaches the delta listener, and the key filters are removed when
 * the view's control is disposed.
 */
package com.garmedor.ui.actions;

import com.garmedor.Delta;
import com.garmedor.DeltaUtil;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.IDeltaIterator;
import com.garmedor.ui.IDeltaListener;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Action to go to the next or previous conflict.
 */
public class GotoConflictAction extends ResourceAction implements IDisposable, IUpdate {

   /**
    * Filter handed to the view's iterator: a single Delta of the conflict kind, so navigation
    * passes over every other kind of delta.
    */
   private static final Set<Delta> CONFLICT = new HashSet<Delta>();

   static {
      CONFLICT.add( new Delta( DeltaUtil.conflictKind() ) );
   }

   private DeltaView dView;
   private final Goto go;

   public GotoConflictAction( final ResourceBundle bundle, final Goto direction, final DeltaView dView, final boolean toolBar ) {
      // The direction picks the resource-key prefix that the superclass reads its texts from, and
      // below it also picks the id and command id; the toolbar flag changes only the id and the
      // images.
      super( GarmeDorPlugin.getPluginId(), bundle, direction == Goto.NEXT ? "GotoNextConflictAction." : "GotoPreviousConflictAction.", IAction.AS_PUSH_BUTTON );
      go = direction;
      this.dView = dView;
      if( go == Goto.NEXT ) {
         setId( toolBar ? "nextConflictTB" : "nextConflict" );
         setActionDefinitionId( "com.garmedor.ui.navigate.nextConflict" );
         if( OS.OSX ) {
            setToolTipText( Msg.NextConflictAction_toolTipOSX );
         }
      }
      else {
         setId( toolBar ? "previousConflictTB" : "previousConflict" );
         setActionDefinitionId( "com.garmedor.ui.navigate.previousConflict" );
         if( OS.OSX ) {
            setToolTipText( Msg.PreviousConflictAction_toolTipOSX );
         }
      }
      // Stays registered until dispose(); until then every delta or selection change in the view
      // reruns update().
      dView.addDeltaListener( onDelta );
      if( toolBar && !OS.OSX ) {
         setImageDescriptor( ImageCache.getImageDescriptor( go == Goto.NEXT ? ImageConst.NEXT_CONFLICT_32() : ImageConst.PREVIOUS_CONFLICT_32() ) );
         setDisabledImageDescriptor( ImageCache.getImageDescriptor( go == Goto.NEXT ? ImageConst.NEXT_CONFLICT_32_DL() : ImageConst.PREVIOUS_CONFLICT_32_DL() ) );
      }
      final Control control = this.dView.getControl();
      final Display display = control.getDisplay();
      // One listener serves both display filters and the control's Dispose event, so the filters
      // last exactly as long as the view's control.
      final Listener listener = new Listener() {

         @Override
         public void handleEvent( final Event event ) {
            switch( event.type ) {
               case SWT.KeyDown: {
                  // Shift counts as held when the pressed key is the modifier itself or when the
                  // modifier is already in the event's state mask.
                  boolean mod2 = KeyUtil.hasKey( event, SWT.MOD2 ) || KeyUtil.hasMask( event, SWT.MOD2 );
                  if( GotoConflictAction.this.mod2 != mod2 ) {
                     GotoConflictAction.this.mod2 = mod2;
                     update();
                  }
                  break;
               }
               case SWT.KeyUp: {
                  // On release the key being released no longer counts: releasing Shift alone
                  // yields false, while releasing another key with Shift still down yields true.
                  boolean mod2 = !KeyUtil.hasKey( event, SWT.MOD2 ) && KeyUtil.hasMask( event, SWT.MOD2 );
                  if( GotoConflictAction.this.mod2 != mod2 ) {
                     GotoConflictAction.this.mod2 = mod2;
                     update();
                  }
                  break;
               }
               case SWT.Dispose: {
                  display.removeFilter( SWT.KeyDown, this );
                  display.removeFilter( SWT.KeyUp, this );
                  break;
               }
               default: {
                  // Only the three registered event types should reach this listener, so any other
                  // type is rejected.
                  throw new IllegalArgumentException( "event.type" );
               }
            }
         }

      };

      display.addFilter( SWT.KeyDown, listener );
      display.addFilter( SWT.KeyUp, listener );
      control.addListener( SWT.Dispose, listener );
      update();
   }

   private final IDeltaListener onDelta = new IDeltaListener() {

      @Override
      public void deltasChanged() {
         update();
      }

      @Override
      public void selectionChanged( final boolean reveal ) {
         update();
      }

   };

   /**
    * Last observed Shift state; a change in it triggers update().
    */
   private boolean mod2;

   @Override
   public void dispose() {
      // Idempotent: repeated calls pass the null check, and the nulled view makes run() return
      // early and update() disable the action.
      if( dView != null ) {
         dView.removeDeltaListener( onDelta );
         dView = null;
      }
   }

   @Override
   public void run() {
      if( dView == null ) {
         return;
      }
      IDeltaIterator diffIt = dView;
      if( go == Goto.NEXT ) {
         diffIt.nextDelta( CONFLICT );
      }
      else {
         diffIt.previousDelta( CONFLICT );
      }
   }

   public void update() {
      // A disposed action, or a view that is not a three-way comparison, is always disabled.
      if( dView == null || !dView.isThreeWay() ) {
         setEnabled( false );
         return;
      }
      IDeltaIterator diffIt = dView;
      final boolean enabled;
      if( diffIt != null ) {
         enabled = go == Goto.NEXT
                                   ? diffIt.hasNextDelta( CONFLICT )
                                   : diffIt.hasPreviousDelta( CONFLICT );
      }
      else {
         enabled = false;
      }
      // Computed before setEnabled so that it compares the new state with the old one; the action
      // bars are refreshed only when enablement actually flips, e.g. from true to false.
      boolean changed = enabled ^ isEnabled();
      setEnabled( enabled );
      if( changed && dView != null ) {
         IActionBars bars = dView.controller().getActionBars();
         if( bars != null ) {
            bars.updateActionBars();
         }
      }
   }

}
