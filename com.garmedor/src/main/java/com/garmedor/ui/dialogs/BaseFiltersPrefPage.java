/*
 * Builds a preference page that edits a list of filters through a toolbar (new, edit, delete, plus
 * any items subclasses add) and a filter table that subclasses create. Edits go to an overlay,
 * which is a lazily made clone of the active filters. The active filters are those of the bound
 * session view, or otherwise the application's default filters for the page's docType.
 * commitOverlayToActiveFilters writes the overlay back, and performDefaults swaps the overlay for
 * a clone of the factory defaults.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.App;
import com.garmedor.FilterTable;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;
import com.norvabex.jface.util.DialogUtil;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class BaseFiltersPrefPage extends PrefProviderPage implements IWorkbenchPreferencePage {

  // INNER TYPES

  protected static enum Item {
    DELETE( UIMsg.BaseFiltersPrefPage_delete, 2 ),
    DOWN( "", 4 ),
    EDIT( UIMsg.BaseFiltersPrefPage_edit, 1 ),
    NEW( UIMsg.BaseFiltersPrefPage_new, 0 ),
    SEPARATOR( "", 3 ),
    UP( "", 5 );

    private final int id;
    private final String text;

    Item( final String text, final int id ) {
      this.text = text;
      this.id = id;
    }

    public int id() {
      return id;
    }

    @Override
    public String toString() {
      // The display label, which is empty for SEPARATOR, DOWN and UP.
      return text;
    }

  }

  // INSTANCE FIELDS

  protected FilterTable filterTable;
  protected IFilters overlayFilters;
  protected ToolBar toolBar;

  /**
   * Decides where committed filters live: in the input of the bound session view, or in the
   * application's defaults for docType() when no session view applies.
   */
  protected IFilters activeFilters() {
    final DeltaView view = sessionView();
    if( view != null ) {
      return view.getInput().filters();
    }
    return App.instance().filterBoss().getDefaultFilters( docType() );
  }

  /**
   * Always reports success; application state is saved only when the page is not bound to a
   * session view.
   */
  protected boolean commitOverlayToActiveFilters() {
    activeFilters().makeSame( overlayFilters() );
    if( !isSessionPage() ) {
      App.instance().stateBoss().saveState();
    }
    return true;
  }

  protected void addFilterControls( final Composite parent ) {
    // empty body
  }

  protected void addToolBarItems() {
    // empty body
  }

  @Override
  protected Control createContents( final Composite parent ) {
    final Composite cmp = DialogUtil.createPageComposite( parent );
    // The toolbar is built before the table, and updateToolBarItems runs last so that filterTable
    // already exists when overrides run.
    createToolBar( cmp );
    createFilterControls( cmp );
    applyDialogFont( cmp );
    updateToolBarItems();
    return cmp;
  }

  private Composite createFilterControls( final Composite parent ) {
    createFilterTable( parent );
    addFilterControls( parent );
    return parent;
  }

  /**
   * Creates a filter table for the page to display the filters.
   *
   * @param parent
   *          the parent composite
   */
  protected abstract void createFilterTable( Composite parent );

  private void createToolBar( final Composite parent ) {
    toolBar = new ToolBar( parent, SWT.FLAT | SWT.RIGHT | SWT.WRAP );
    final GridData layoutData = new GridData( SWT.RIGHT, SWT.TOP, false, false );
    toolBar.setLayoutData( layoutData );
    final ToolItem itemNew = new ToolItem( toolBar, getNewItemStyle() );
    itemNew.setText( Item.NEW.toString() );
    final ToolItem itemEdit = new ToolItem( toolBar, SWT.PUSH );
    itemEdit.setText( Item.EDIT.text );
    final ToolItem itemDelete = new ToolItem( toolBar, SWT.PUSH );
    itemDelete.setText( Item.DELETE.text );
    addToolBarItems();
    final Listener selectionListener = new Listener() {

      @Override
      public void handleEvent( final Event event ) {
        // Dispatches by the item's position in the toolbar rather than by the item itself; items
        // at any other index are ignored here.
        final ToolItem item = ( ToolItem )event.widget;
        final int itemIndex = toolBar.indexOf( item );
        if( itemIndex == Item.NEW.id ) {
          handleNew( item );
        } else if( itemIndex == Item.EDIT.id ) {
          handleEdit();
        } else if( itemIndex == Item.DELETE.id ) {
          deleteSelectedFilter();
        }
      }
    };
    // Registered after addToolBarItems, so subclass items get this listener as well, though only
    // the NEW, EDIT and DELETE positions act on it.
    for( final ToolItem item : toolBar.getItems() ) {
      item.addListener( SWT.Selection, selectionListener );
    }
    // On disposal, detaches any control embedded in a tool item that is still alive.
    toolBar.addDisposeListener( new DisposeListener() {

      @Override
      public void widgetDisposed( final DisposeEvent e ) {
        if( !toolBar.isDisposed() ) {
          for( final ToolItem item : toolBar.getItems() ) {
            if( !item.isDisposed() ) {
              item.setControl( null );
            }
          }
        }
      }
    } );
  }

  private void deleteSelectedFilter() {
    final IFilter filter = selectedFilter();
    if( filter != null ) {
      // The index is read before removal, so the row that moves up into that slot is the one
      // selected after the refresh.
      int selIx = filterTable.getSelectionIndex();
      overlayFilters().remove( filter );
      filterTable.refresh( null );
      filterTable.setSelectionIndex( selIx );
      updateToolBarItems();
    }
  }

  protected int getNewItemStyle() {
    return SWT.PUSH;
  }

  protected abstract void handleEdit();

  protected abstract void handleNew( ToolItem item );

  /**
   * Adds a left-aligned column whose width share is its weight relative to the weights of the
   * other columns in layout.
   */
  protected static void addColumn( final Table table, final TableColumnLayout layout, final String text, final int weight ) {
    final TableColumn column = new TableColumn( table, SWT.LEFT );
    column.setText( text );
    layout.setColumnData( column, new ColumnWeightData( weight ) );
  }

  /** Asks for an expression; returns null when the dialog is cancelled or the text is empty. */
  protected String askExpression( final String title, final String initial ) {
    final InputDialog dialog = new InputDialog( getShell(), title, UIMsg.BaseFiltersPrefPage_expression, initial, null );
    return dialog.open() == Window.OK && !dialog.getValue().isEmpty() ? dialog.getValue() : null;
  }

  @Override
  public void init( final IWorkbench workbench ) {
    // nothing to do
  }

  @Override
  protected boolean canBeSessionPage() {
    return true;
  }

  /**
   * On first use, creates the overlay by cloning activeFilters(); deletes act on it until it is
   * committed.
   */
  protected IFilters overlayFilters() {
    if( overlayFilters == null ) {
      overlayFilters = activeFilters().clone();
    }
    return overlayFilters;
  }

  @Override
  protected void performDefaults() {
    try {
      // Points both the overlay and the table at a clone of the factory defaults;
      // super.performDefaults runs in finally even if this step throws.
      overlayFilters = App.instance().filterBoss().getFactoryDefaultFilters( docType() ).clone();
      filterTable.setFilters( overlayFilters );
    } finally {
      super.performDefaults();
    }
  }

  protected IFilter selectedFilter() {
    return filterTable.getSelection();
  }

  public void setSelection( final IFilter filter ) {
    filterTable.setSelection( filter );
  }

  protected void showFilterDialog( final boolean createNew ) {
    // may be overridden in subclasses
  }

  protected void updateToolBarItems() {
    // may be overridden in subclasses
  }

}
