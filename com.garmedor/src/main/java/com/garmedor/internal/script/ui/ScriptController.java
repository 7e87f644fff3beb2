/*
 * Connects a ScriptDoc model and a ScriptEditor view to the workbench. installListeners() builds
 * the run, debug and save actions, places them on the editor's action bars and toolbar, and
 * listens for focus on the editor control. On focus gain, every action becomes the global handler
 * for its id and enablement is refreshed. On focus loss, a handler is removed only while it still
 * points at this controller's action. view() must return the connected editor before
 * installListeners() runs.
 */
package com.garmedor.internal.script.ui;

import com.garmedor.SaveAs;
import com.garmedor.internal.script.doc.ScriptDoc;
import com.garmedor.ui.ActionController;
import com.garmedor.ui.actions.SaveAction;
import com.garmedor.ui.actions.SaveAsAction;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;

import java.util.Collection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;

/**
 * Script open in the code editor.
 */
public class ScriptController extends ActionController {

  //////////////////
  // Super-Interface

  @Override
  public void connect( final IMvcModel mvcModel, final IMvcView mvcView ) {
    super.connect( mvcModel, mvcView );
  }

  /////////////////
  // Implementation

  @Override
  public void connectGlobalActions( final boolean connect ) {
    Collection<IAction> actions = actions();
    for( IAction action : actions ) {
      String id = action.getId();
      if( connect ) {
        getActionBars().setGlobalActionHandler( id, action );
      } else if( getActionBars().getGlobalActionHandler( id ) == action ) {
        getActionBars().setGlobalActionHandler( id, null );
      }
    }
    // The workbench shows handler changes only after updateActionBars, in both the connect and the
    // disconnect case.
    getActionBars().updateActionBars();
    if( connect ) {
      // This refreshes enablement when the editor gains focus, so that Run is shown disabled while
      // a script is running or suspended.
      updateActions();
    }
  }

  protected void focusGained( final FocusEvent event ) {
    connectGlobalActions( true );
  }

  protected void focusLost( final FocusEvent event ) {
    connectGlobalActions( false );
  }

  public void installListeners() {
    // The action bars must be set first, because fillActionBars and the focus handlers both read
    // them through getActionBars().
    setActionBars( view().getEditorSite().getActionBars() );
    makeActions();
    setToolBarPart( view() );
    fillActionBars( getActionBars() );
    installContextMenu();

    FocusListener onFocus = new FocusListener() {
      @Override
      public void focusGained( final FocusEvent event ) {
        ScriptController.this.focusGained( event );
      }

      @Override
      public void focusLost( final FocusEvent event ) {
        ScriptController.this.focusLost( event );
      }
    };
    view().getControl().addFocusListener( onFocus );
  }

  @Override
  protected void makeActions() {
    // fillToolBar looks actions up by the ids they set, for example "runScript" and
    // "debugContinue", so an id changed here must also change there.
    addAction( new RunScriptAction( model() ) );
    addAction( new ContinueDebugAction() );
    addAction( new StepOverDebugAction() );
    addAction( new StopDebugAction() );

    addAction( new SaveAction() );

    addAction( new SaveAsAction( SaveAs.LOCAL ) );
  }

  @Override
  public ScriptEditor view() {
    // The cast assumes the connected view is a ScriptEditor and throws ClassCastException for any
    // other view.
    return (ScriptEditor)super.view();
  }

  @Override
  public ScriptDoc model() {
    return (ScriptDoc)super.model();
  }

  @Override
  protected void fillToolBar( final IToolBarManager toolBarManager ) {
    // Only the run and debug actions go on the toolbar, and the save actions are reached through
    // the action bars.
    toolBarManager.add( getAction( "runScript" ) ); //$NON-NLS-1$
    toolBarManager.add( new Separator() );
    // Debug group: Continue, Step Over, Stop.
    toolBarManager.add( getAction( "debugContinue" ) ); //$NON-NLS-1$
    toolBarManager.add( getAction( "debugStepOver" ) ); //$NON-NLS-1$
    toolBarManager.add( getAction( "debugStop" ) ); //$NON-NLS-1$
  }

  @Override
  public void updateActions() {
    super.updateActions();
  }
}
