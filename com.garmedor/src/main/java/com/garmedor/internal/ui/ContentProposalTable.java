/*
 * A table used as a content-proposal list: selecting a row copies that proposal's label into the
 * adapter's MenuCombo, and Tab, tab traversal or releasing the mouse closes the table's shell.
 * Each setItemCount clears the selection, re-arms skipSelection and queues an asynchronous resize
 * to fit the content. setLayoutData raises a smaller explicit width hint to the previous one. The
 * colour setters ignore their arguments and apply the system info colours.
 */
package com.garmedor.internal.ui;

import com.garmedor.ui.MenuCombo;
import com.garmedor.ui.fieldassist.ContentProposalAdapter;
import com.norvabex.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ContentProposalTable extends Table
{
  /**
   * Queued by setItemCount through asyncExec; the isDisposed check covers a table disposed before
   * the queued run.
   */
  private final Runnable adjustBoundsRunnable;
    {
      adjustBoundsRunnable = new Runnable()
      {
        @Override
        public void run()
        {
          if( !isDisposed() )
          {
            adjustBounds();
          }
        }
      };
    }

  private final ContentProposalAdapter contentProposalAdapter;
  
  /**
   * Re-armed by every setItemCount; setSelection uses it to swallow one automatic select of row 0.
   */
  private boolean skipSelection = true;

  ///////////////////
  // construction
  
  public ContentProposalTable( final ContentProposalAdapter contentProposalAdapter,
                                final Composite parent,
                                final int style )
  {
    // SWT.VIRTUAL is removed from whatever style the caller passes.
    super( parent, ( style & ~SWT.VIRTUAL ) );
    this.contentProposalAdapter = contentProposalAdapter;
    Display display = getDisplay();

    // Both overrides below ignore these list colours and set the info colours instead.
    setBackground( display.getSystemColor( SWT.COLOR_LIST_BACKGROUND ) );
    setForeground( display.getSystemColor( SWT.COLOR_LIST_FOREGROUND ) );

    installListeners();
  }
  
  ////////////////
  // helping
  
  private void adjustBounds()
  {
    // Keeps the old height hint, or DEFAULT, and computes the preferred width for that height. The
    // result passes through the overriding setLayoutData, so an old width of 300 with a computed
    // width of 200 stays 300 before the shell is packed.
    GridData layoutData = new GridData( GridData.FILL_BOTH );
    Object oldLayoutData = getLayoutData();
    layoutData.heightHint = oldLayoutData instanceof GridData
                             ? ( (GridData) oldLayoutData ).heightHint : SWT.DEFAULT;
    layoutData.widthHint = computeSize( SWT.DEFAULT, layoutData.heightHint, true ).x;
    setLayoutData( layoutData );
    getShell().pack();
  }

  /**
   * An empty override lets this class extend Table, which SWT otherwise rejects.
   */
  @Override
  protected void checkSubclass()
  {}

  ///////////////
  // event handling
  
  private void handleKeyDown( Event event )
  {
    if( event.character == SWT.TAB )
    {
      getShell().close();
    }
  }

  private void handleMouseUp( Event event )
  {
    getShell().close();
  }

  private void handleSelection( Event event )
  {
    // MouseUp closes the shell before falling through to here, so the table may already be
    // disposed.
    if( event.widget.isDisposed() )
    {
      return;
    }

    TableItem tableSelection[] = getSelection();
    if( tableSelection != null
        && tableSelection.length > 0 )
    {
      Object proposal = tableSelection[ 0 ].getData();
      if( proposal != null )
      {
        // Places the caret after the last character: for "abc" the combo selection becomes (3,3).
        String text = StringUtil.makeSafe( this.contentProposalAdapter.getLabelProvider().getText( proposal ) );
        // Assumes the adapter's control is a MenuCombo; any other control type fails this cast.
        MenuCombo combo = (MenuCombo) this.contentProposalAdapter.getControl();
        combo.setText( text );
        int textLength = text.length();
        combo.setSelection( new Point( textLength, textLength ) );
      }
    }
  }

  private void handleTraverse( Event e )
  {
    if( e.detail == SWT.TRAVERSE_TAB_NEXT
        || e.detail == SWT.TRAVERSE_TAB_PREVIOUS )
    {
      getShell().close();
    }
  }

  private void installListeners()
  /*
   * The MouseUp listener closes the popup when the mouse is released,
   * e.g. over the scrollbar with no item selected.
   */
  {
    Listener listener = new Listener()
    {
      @Override
      public void handleEvent( Event event )
      {
        switch( event.type )
        {
          case SWT.KeyDown:
            handleKeyDown( event );
            break;

          case SWT.MouseUp:
            handleMouseUp( event );
            // falls through to apply the selection

          case SWT.Selection:
            handleSelection( event );
            break;

          case SWT.Traverse:
            handleTraverse( event );
            break;
            
          default:
            // Only the four event types registered below reach this listener.
            throw new IllegalArgumentException( "event" );
        }
      }
    };

    addListener( SWT.KeyDown, listener );
    addListener( SWT.MouseUp, listener );
    addListener( SWT.Selection, listener );
    addListener( SWT.Traverse, listener );
  }
  
  /////////////////
  // public interface
  
  /*
   * Don't allow setting the colors - we pick up our defaults from the system
   * preferences.
   */
  public void setBackground( Color color )
  {
    super.setBackground( getDisplay().getSystemColor( SWT.COLOR_INFO_BACKGROUND ) );
  }

  /*
   * Don't allow setting the colors - we pick up our defaults from the system
   * preferences.
   */
  public void setForeground( Color color )
  {
    super.setForeground( getDisplay().getSystemColor( SWT.COLOR_INFO_FOREGROUND ) );
  }

  public void setItemCount( int count )
  {
    super.setItemCount( count );
    // Clears any selection left over from the previous item list before the flag is re-armed.
    deselectAll();
    skipSelection = true;
    getDisplay().asyncExec( adjustBoundsRunnable );
  }

  public void setLayoutData( Object layoutData )
  /*
   * 'setLayoutData' can be called with a GridData instance that specifies a
   * smaller width than is necessary to display all of the list items. In this
   * case we assume that the 'widthHint' is a minimum bound.
   */
  {
    if( layoutData instanceof GridData )
    {
      Object oldLayoutData = getLayoutData();
      int oldWidthHint = oldLayoutData instanceof GridData ? ( (GridData) oldLayoutData ).widthHint
                                                            : SWT.DEFAULT;
      int newWidthHint = ( (GridData) layoutData ).widthHint;
      if( newWidthHint != SWT.DEFAULT
          && newWidthHint < oldWidthHint )
      {
        ( (GridData) layoutData ).widthHint = oldWidthHint;
      }
    }
    super.setLayoutData( layoutData );
  }

  /**
   * After setItemCount, the first request for index 0 while nothing is selected is dropped and
   * clears the flag. For example, setItemCount(5), then setSelection(0), leaves the combo
   * untouched, and a second setSelection(0) selects and fires. A first request for index 2 selects
   * at once and leaves the flag set.
   */
  public void setSelection( int index )
  {
    if( skipSelection
        && getSelectionIndex() == -1
        && index == 0 )
    {
      skipSelection = false;
      return;
    }
    super.setSelection( index );
    // A programmatic SWT selection sends no event, so one is fired here to make handleSelection
    // copy the text.
    notifyListeners( SWT.Selection, null );
  }
  
}
