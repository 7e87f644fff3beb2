package com.garmedor.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.ui.CompareEditor;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaView;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Action bar contributor for compare editors.
 * 
 * The global text actions of the text editor behind the focused content area
 * are installed as global action handlers.
 */
public class CompareEditorActionContributor extends EditorActionContributor
{
  /**
   * Must stay index-aligned with GLOBAL_ACTION_IDS. installActions pairs entries by position, so
   * inserting or removing an entry in only one array mislabels every action after it.
   */
  private static final String[] GLOBAL_ACTION_DEFINITION_IDS =
  {
    "org.eclipse.ui.edit.copy", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.copyLineDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.copyLineUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.cut", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.cut.line", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.cut.line.to.beginning", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.cut.line.to.end", //$NON-NLS-1$
    "org.eclipse.ui.edit.delete", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.delete.line", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.delete.line.to.beginning", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.delete.line.to.end", //$NON-NLS-1$
    "org.eclipse.ui.edit.findIncremental", //$NON-NLS-1$
    "org.eclipse.ui.edit.findIncrementalReverse", //$NON-NLS-1$
    "org.eclipse.ui.edit.findNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.findPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.findReplace", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.line", //$NON-NLS-1$
    "org.eclipse.ui.editors.lineNumberToggle", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.lowerCase", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.moveLineDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.moveLineUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.paste", //$NON-NLS-1$
    "org.eclipse.ui.edit.redo", //$NON-NLS-1$
    "org.eclipse.ui.edit.selectAll", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.set.mark", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.shiftLeft", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.shiftRight", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.smartEnter", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.smartEnterInverse", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.toggleInsertMode", //$NON-NLS-1$
    "org.eclipse.ui.edit.undo", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.upperCase", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.hippieCompletion", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.lineUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.lineDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.lineStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.lineEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.columnPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.columnNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.pageUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.pageDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.wordPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.wordNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.textStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.textEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.windowStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.windowEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.scroll.lineUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.scroll.lineDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.lineUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.lineDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.lineStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.lineEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.columnPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.columnNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.pageUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.pageDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.wordPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.wordNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.textStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.textEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.windowStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.windowEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.deletePrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.deleteNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.deletePreviousWord", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.deleteNextWord", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.toggleOverwrite", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.showRulerContextMenu", //$NON-NLS-1$
  };
  /**
   * Action ids looked up on the focused text editor. Entry i takes the definition id at index i of
   * GLOBAL_ACTION_DEFINITION_IDS.
   */
  public static final String[] GLOBAL_ACTION_IDS =
  {
    ITextEditorActionConstants.COPY,
    "CopyLineDown", //$NON-NLS-1$
    "CopyLineUp", //$NON-NLS-1$
    ITextEditorActionConstants.CUT,
    "CutLine", //$NON-NLS-1$
    "CutLineToBeginning", //$NON-NLS-1$
    "CutLineToEnd", //$NON-NLS-1$
    ITextEditorActionConstants.DELETE,
    "DeleteLine", //$NON-NLS-1$
    "DeleteLineToBeginning", //$NON-NLS-1$
    "DeleteLineToEnd", //$NON-NLS-1$
    "FindIncremental", //$NON-NLS-1$
    "FindIncrementalReverse", //$NON-NLS-1$
    "FindNext", //$NON-NLS-1$
    "FindPrevious", //$NON-NLS-1$
    ITextEditorActionConstants.FIND,
    "GotoLine", //$NON-NLS-1$
    "Linenumbers.Toggle", //$NON-NLS-1$
    "LowerCase", //$NON-NLS-1$
    "MoveLineDown", //$NON-NLS-1$
    "MoveLineUp", //$NON-NLS-1$
    ITextEditorActionConstants.PASTE,
    ITextEditorActionConstants.REDO,
    ITextEditorActionConstants.SELECT_ALL,
    "SetMark", //$NON-NLS-1$
    "ShiftLeft", //$NON-NLS-1$
    "ShiftRight", //$NON-NLS-1$
    "SmartEnter", //$NON-NLS-1$
    "SmartEnterInverse", //$NON-NLS-1$
    "TOGGLE_INSERT_MODE", //$NON-NLS-1$
    ITextEditorActionConstants.UNDO,
    "UpperCase", //$NON-NLS-1$
    "HIPPIE_COMPLETION", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.lineUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.lineDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.lineStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.lineEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.columnPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.columnNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.pageUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.pageDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.wordPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.wordNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.textStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.textEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.windowStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.goto.windowEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.scroll.lineUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.scroll.lineDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.lineUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.lineDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.lineStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.lineEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.columnPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.columnNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.pageUp", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.pageDown", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.wordPrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.wordNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.textStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.textEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.windowStart", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.select.windowEnd", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.deletePrevious", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.deleteNext", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.deletePreviousWord", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.deleteNextWord", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.toggleOverwrite", //$NON-NLS-1$
    "org.eclipse.ui.edit.text.showRulerContextMenu", //$NON-NLS-1$
  };
  
  /**
   * Removes global actions from actionbar contributors
   */
  public void clearGlobalActionHandlersForCompareEditor()
  {
    IActionBars actionBars = getActionBars();
    if( actionBars != null )
    {
      actionBars.clearGlobalActionHandlers();
    }
    setActiveEditor(null);
  }
  
  /**
   * Clears handlers before the superclass disposes, while getActionBars() is still available.
   */
  @Override
  public void dispose()
  {
    clearGlobalActionHandlersForCompareEditor();
    super.dispose();
  }
	
  /**
   * Installs the global text actions of a child text editor. Null parts and CompareEditor parts
   * are ignored, because only the text editor inside a content area carries the actions.
   */
  public void activateEditor(IEditorPart part)
  {
    if( part == null || part instanceof CompareEditor)
    {
      return;
    }
  
    IEditorPart oldPart= getActiveEditorPart();
    if( oldPart != null && oldPart != part )
    {
      // uninstall the actions of the previously active editor first
      installActions( oldPart, false );
    }

    // Calls the superclass directly, because the override would redirect a non-null part back into
    // this method.
    super.setActiveEditor( part );

    installActions( part, true );
  }
 
  /**
   * Unregisters the actions of the given editor if it is the active one.
   */
  public void deactivateEditor( IEditorPart part )
  {
    if( part == null )
    {
      return;
    }

    // Parts other than the active one are ignored, so a stale deactivate cannot strip the handlers
    // of the current editor.
    if( part == getActiveEditorPart() )
    {
      super.setActiveEditor( null );
      installActions( part, false );
    }
  }
 
  /**
   * Looks through the content areas of the given compare editor for the one
   * with the <strong>keyboard focus</strong> and returns its text editor.
   * 
   * @param editor
   *          a compare editor
   * @return the text editor of the focused content area, or <code>null</code>
   */
  protected IEditorPart focusedChildEditor(CompareEditor editor) {
      Object view = editor.getAdapter(DeltaView.class);
      if (!(view instanceof DeltaView)) {
          return null;
      }
      Map<Role, ContentArea> areas = ((DeltaView)view).contentAreas();
      if( areas == null )
      {
        return null;
      }
      for( ContentArea area : areas.values() )
      {
        if( area instanceof IAdaptable && !area.isDisposed() && area.isFocusControl() ) 
        {
          return (IEditorPart) ((IAdaptable) area).getAdapter( ITextEditor.class );
        }
      }
      return null;
  }
  
  /**
   * connect=true registers each found action with the key binding service and sets it as the
   * global handler. connect=false unregisters it and sets a null handler. Parts that are not text
   * editors are skipped.
   */
  private void installActions( final IEditorPart part, final boolean connect )
  {
    ITextEditor editor = null;
    if( part instanceof ITextEditor )
    {
      editor = (ITextEditor) part;
    }
    if( editor == null )
    {
      return;
    }

    IWorkbenchPartSite partSite = part.getEditorSite();
    IKeyBindingService service = partSite.getKeyBindingService();
    IActionBars actionBars = getActionBars();
    for( int actionIx = 0; 
            actionIx < GLOBAL_ACTION_IDS.length; 
            actionIx++ )
    {
      String actionId = GLOBAL_ACTION_IDS[ actionIx ];
      IAction action = getAction( editor, actionId );
      if( action != null )
      {
        // The same index reads the paired definition id, which is why both arrays must keep the
        // same length and order.
        String actionDefId = GLOBAL_ACTION_DEFINITION_IDS[ actionIx ];
        action.setActionDefinitionId( actionDefId );
        if( connect )
        {
          service.registerAction( action );
        } else
        {
          service.unregisterAction( action );
        }

        if( action instanceof IUpdate )
        {
          ((IUpdate) action).update();
        } else
        {
          // For actions that are not IUpdate, setting the current enabled state re-fires it so
          // that bound UI picks it up.
          action.setEnabled( action.isEnabled() );
        }
        // Called without a null check even though the check below allows null action bars.
        actionBars.setGlobalActionHandler( actionId, connect ? action : null );
      }
    }
    if( actionBars != null )
    {
      actionBars.updateActionBars();
    }
  }

  /**
   * Makes the given editor part the active editor and updates the actions
   * accordingly. If the editor part is <code>null</code> , the active
   * editor shall be unset.
   * 
   * @param part
   *          the new active editor, or <code>null</code>.
   */
  @Override
  public void setActiveEditor( IEditorPart part )
  {
    if( part instanceof CompareEditor )
    {
      IEditorPart focusedPart = focusedChildEditor( ( (CompareEditor) part ) );
      if( focusedPart != null )
      {
        activateEditor( focusedPart );
      } else
      {
        deactivateEditor( getActiveEditorPart() );
      }
    } else if( part == null )
    {
      // unregister the actions of the active editor
      deactivateEditor( getActiveEditorPart() );
    } else
    {
      IEditorPart oldPart = getActiveEditorPart();
      if( oldPart == null || oldPart == part )
      {
        activateEditor( part );
      }
    }
  }
  
}
