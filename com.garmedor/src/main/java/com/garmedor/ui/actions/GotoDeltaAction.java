/*
 * Enables and runs stepping to the next or previous difference in a DeltaView, where the kinds of
 * delta to stop at depend on which modifier keys are held. Display-wide key filters keep the mod
 * bit field in step with MOD1 (Ctrl, or Command on macOS) and MOD2 (Shift). getDeltas(mod) turns
 * those bits into a filter set, which both update() and run() pass to the view as an
 * IDeltaIterator. Delta and selection changes in the view also rerun update(). For toolbar
 * instances, the key filter also calls run() on MOD1 plus an arrow key. dispose() detaches the
 * delta listener, and the key filters are removed when the view's control is disposed.
 */
package com.garmedor.ui.actions;

import com.garmedor.Delta;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.script.Delta.Kind;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.IDeltaIterator;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.UiUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Action to go to the next or previous difference.
 */
public class GotoDeltaAction extends ResourceAction implements IDisposable, IUpdate {

   /**
    * Filter used for MOD1 together with MOD2: changed deltas only.
    */
   private static final Set<Delta> CHANGED = new HashSet<>();
   /**
    * Filter used for MOD1 alone: added, deleted and changed deltas.
    */
   private static final Set<Delta> DIFFS = new HashSet<>();
   private static final Logger LOG = LoggerFactory.getLogger( GotoDeltaAction.class );

   static {
      CHANGED.add( new Delta( Kind.CHANGED ) );
      DIFFS.add( new Delta( Kind.ADDED ) );
      DIFFS.add( new Delta( Kind.DELETED ) );
      DIFFS.add( new Delta( Kind.CHANGED ) );
   }

   /**
    * Maps modifier bits to a filter. MOD1 alone gives DIFFS, MOD1 with MOD2 gives CHANGED, and
    * anything else (no modifier, or MOD2 alone) gives the immutable empty set. Example: mod =
    * MOD1|MOD2 fails the first test and returns CHANGED.
    */
   public static Set<Delta> getDeltas( int mod ) {
      if( isSet( mod, SWT.MOD1 ) && !isSet( mod, SWT.MOD2 ) ) {
         return DIFFS;
      }
      if( isSet( mod, SWT.MOD1 ) && isSet( mod, SWT.MOD2 ) ) {
         return CHANGED;
      }
      return Collections.<Delta>emptySet();
   }

   /**
    * True only when every bit of mod is also set in master; with mod = MOD1|MOD2, both bits must
    * be present.
    */
   private static boolean isSet( int master, int mod ) {
      if( (master & mod) == mod ) {
         return true;
      }
      return false;
   }

   private DeltaView deltaView;
   private final Goto go;

   public GotoDeltaAction( final ResourceBundle bundle, final Goto go, final DeltaView dView, final boolean toolBar ) {
      super( GarmeDorPlugin.getPluginId(), bundle, go == Goto.NEXT ? "GotoNextDiffAction." : "GotoPreviousDiffAction.", IAction.AS_PUSH_BUTTON );
      this.go = go;
      deltaView = dView;
      // Display texts for the bare modifiers, which are inserted into the tooltip's message
      // arguments.
      final String mod1 = KeyUtil.acceleratorText( SWT.MOD1, 0 );
      final String mod2 = KeyUtil.acceleratorText( SWT.MOD2, 0 );
      if( this.go == Goto.NEXT ) {
         setId( toolBar ? "nextDeltaTB" : "nextDelta" );
         setActionDefinitionId( "com.garmedor.ui.navigate.nextDiff" );
         final String accel1 = KeyUtil.acceleratorText( SWT.MOD1, SWT.ARROW_DOWN );
         // Text for the MOD1+MOD2+arrow combination, which is the last of the six tooltip
         // arguments.
         final String accel2 = KeyUtil.acceleratorText( SWT.MOD1|SWT.MOD2, SWT.ARROW_DOWN, true );
         setToolTipText( NLS.bind( Msg.NextDiffAction_toolTip, new String[] { accel1, mod1, mod2, mod1, mod2, accel2 } ) );
      }
      else {
         final String accel1 = KeyUtil.acceleratorText( SWT.MOD1, SWT.ARROW_UP );
         final String accel2 = KeyUtil.acceleratorText( SWT.MOD1|SWT.MOD2, SWT.ARROW_UP, true );
         setId( toolBar ? "previousDeltaTB" : "previousDelta" );
         setActionDefinitionId( "com.garmedor.ui.navigate.previousDiff" );
         setToolTipText( NLS.bind( Msg.PreviousDiffAction_toolTip, new String[] { accel1, mod1, mod2, mod1, mod2, accel2 } ) );
      }
      // Stays registered until dispose(); until then every delta or selection change reruns
      // update().
      dView.addDeltaListener( onDelta );
      if( toolBar && !OS.OSX ) {
         setImageDescriptor( ImageCache.getImageDescriptor( go == Goto.NEXT ? ImageConst.NEXT_DIFF_32() : ImageConst.PREVIOUS_DIFF_32() ) );
         setDisabledImageDescriptor( ImageCache.getImageDescriptor( go == Goto.NEXT ? ImageConst.NEXT_DIFF_32_DL() : ImageConst.PREVIOUS_DIFF_32_DL() ) );
      }
      final Control control = deltaView.getControl();
      final Display display = control.getDisplay();
      // One listener serves both display filters and the control's Dispose event, which ties the
      // lifetime of the filters to the view's control.
      final Listener listener = new Listener() {

         @Override
         public void handleEvent( final Event event ) {
            switch( event.type ) {
               case SWT.KeyDown: {
                  // A modifier counts as held when it is the pressed key itself or when it is
                  // already in the state mask.
                  boolean control = KeyUtil.hasKey( event, SWT.MOD1 ) || KeyUtil.hasMask( event, SWT.MOD1 );
                  boolean shift = KeyUtil.hasKey( event, SWT.MOD2 ) || KeyUtil.hasMask( event, SWT.MOD2 );
                  boolean changed = false;
                  // On KeyDown the modifier bit is toggled when the held state differs, so it then
                  // matches the held state.
                  if( isSet( SWT.MOD1 ) != control ) {
                     mod ^= SWT.MOD1;
                     changed = true;
                  }
                  if( isSet( SWT.MOD2 ) != shift ) {
                     mod ^= SWT.MOD2;
                     changed = true;
                  }
                  // Display filters see key events for every widget, so the enablement refresh and
                  // the arrow shortcut apply only while this view's control has focus.
                  if( ControlUtil.isFocusControl( dView.getControl() ) ) {
                     if( changed ) {
                        update();
                     }
                     // Only instances built with toolBar set react to MOD1 plus an arrow key, and
                     // only without MOD2; MOD1+Shift+Down does not trigger run() here.
                     if( isSet( SWT.MOD1 ) && toolBar ) {
                        if( KeyUtil.hasKey( event, SWT.ARROW_DOWN ) && go == Goto.NEXT && !isSet( SWT.MOD2 ) ) {
                           run();
                        }
                        if( KeyUtil.hasKey( event, SWT.ARROW_UP ) && go == Goto.PREVIOUS && !isSet( SWT.MOD2 ) ) {
                           run();
                        }
                     }
                  }
                  break;
               }
               case SWT.KeyUp: {
                  // The key being released no longer counts as held: releasing Ctrl alone gives
                  // control = false.
                  boolean control = !KeyUtil.hasKey( event, SWT.MOD1 ) && KeyUtil.hasMask( event, SWT.MOD1 );
                  boolean shift = !KeyUtil.hasKey( event, SWT.MOD2 ) && KeyUtil.hasMask( event, SWT.MOD2 );
                  boolean changed = false;
                  // On key-up a mismatch only clears the bit; no bit is ever set here.
                  if( isSet( SWT.MOD1 ) != control ) {
                     mod &= ~SWT.MOD1;
                     changed = true;
                  }
                  if( isSet( SWT.MOD2 ) != shift ) {
                     mod &= ~SWT.MOD2;
                     changed = true;
                  }
                  // The refresh happens only if UiUtil reports this view as the active delta view
                  // for its document type.
                  if( UiUtil.getActiveDeltaView( dView.docType().isStructure(), null ) == dView ) {
                     if( changed ) {
                        update();
                     }
                  }
                  break;
               }
               case SWT.Dispose: {
                  display.removeFilter( SWT.KeyDown, this );
                  display.removeFilter( SWT.KeyUp, this );
                  break;
               }
               default: {
                  throw new IllegalArgumentException( "event.type" );
               }
            }
         }
      };
      // The filters are added only after the listener exists, and the listener's Dispose branch
      // removes them.
      display.addFilter( SWT.KeyDown, listener );
      display.addFilter( SWT.KeyUp, listener );
      control.addListener( SWT.Dispose, listener );
      // Sets the initial enablement while mod is still 0, which selects the empty filter set.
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
    * Current MOD1/MOD2 bits, kept up to date by the key filter and read by getDeltas.
    */
   private int mod;

   @Override
   public void dispose() {
      if( deltaView != null ) {
         deltaView.removeDeltaListener( onDelta );
         deltaView = null;
      }
   }

   /**
    * Tests the given bits against the current mod field.
    */
   public boolean isSet( final int mod ) {
      return isSet( this.mod, mod );
   }

   @Override
   public void run() {
      // After dispose(), run() does nothing except write an optional debug log entry.
      if( deltaView == null ) {
         if( LOG.isDebugEnabled() ) {
            LOG.debug( "[goto] run aborted go=" + go + " \u2014 dView null" ); //$NON-NLS-1$2$
         }
         return;
      }
      IDeltaIterator deltaIt = deltaView;
      // The filter comes from the modifiers held at this moment; for example, MOD1 alone steps
      // over added, deleted and changed deltas.
      final Set<Delta> deltas = getDeltas( mod );
      if( LOG.isDebugEnabled() ) {
         LOG.debug( "[goto] run go=" + go + " id=" + getId() //$NON-NLS-1$
                            + " view=" + deltaView.getClass().getSimpleName() //$NON-NLS-1$
                            + " @" + Integer.toHexString( System.identityHashCode( deltaView ) ) //$NON-NLS-1$
                            + " deltas=" + deltas.size() ); //$NON-NLS-1$
      }
      if( go == Goto.NEXT ) {
         deltaIt.nextDelta( deltas );
      }
      else {
         deltaIt.previousDelta( deltas );
      }
   }

   @Override
   public void update() {
      // A key filter may still call this after dispose(), when deltaView is null.
      if( deltaView == null ) {
         return;
      }
      IDeltaModel dModel = deltaView.deltaModel();
      // The action is enabled only with a non-null, non-empty delta model, an input that is not
      // still working, and a target in the chosen direction for the current filter.
      boolean notEmpty = dModel != null && !dModel.isEmpty();
      boolean working = notEmpty && deltaView.getInput().isWorking();
      boolean hasTarget = false;
      boolean enabled = notEmpty && !working;
      if( enabled ) {
         IDeltaIterator deltaIt = deltaView;
         if( deltaIt != null ) {
            Set<Delta> delta = getDeltas( mod );
            hasTarget = go == Goto.NEXT
                                       ? deltaIt.hasNextDelta( delta )
                                       : deltaIt.hasPreviousDelta( delta );
            enabled = hasTarget;
         }
         else {
            enabled = false;
         }
      }
      // XOR of the new and current state, taken before setEnabled, so the logging and the
      // action-bar refresh happen only when enablement flips.
      boolean changed = enabled ^ isEnabled();
      if( changed && LOG.isDebugEnabled() ) {
         LOG.debug( "[goto] update go=" + go + " id=" + getId() //$NON-NLS-1$
                            + " view=@" + Integer.toHexString( System.identityHashCode( deltaView ) ) //$NON-NLS-1$
                            + " notEmpty=" + notEmpty + " working=" + working +
                            " hasTarget=" + hasTarget //$NON-NLS-1$
                            + " => enabled " + isEnabled() + "->" + enabled ); //$NON-NLS-1$
      }
      setEnabled( enabled );
      if( changed && deltaView != null ) {
         IActionBars bars = deltaView.controller().getActionBars();
         if( bars != null ) {
            bars.updateActionBars();
         }
      }
   }

}
