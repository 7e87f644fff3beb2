/*
 * Manages views as tabs of a bottom tab folder, storing each view on its tab item under
 * VIEWER_KEY. Views can be placed directly with add or created lazily through createView. Every
 * selection change goes through the showItem override into tabChanged, which calls the
 * activeViewChanged hook. Disposing a tab item disconnects and disposes its view and control. The
 * tab row is hidden while fewer than two tabs exist.
 */
package com.norvabex.jface.util;

import com.garmedor.NotifyUtil;
import com.norvabex.AdaptableUtil;
import com.norvabex.interfaces.IMvcView;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * Manages a set of views within a tab-folder.
 */
public abstract class ViewHolder extends EventManager implements IViewHolder, IAdaptable {

  /**
   * Data key on each tab item under which that tab's view is stored.
   */
  private static final String VIEWER_KEY = "VIEWER_KEY";

  protected final CTabFolder tabFolder;
  
  /**
   * Attached to every tab item in addTab, so each item cleans up its own view when it is disposed.
   */
  private final Listener onDispose = new Listener() {

    @Override
    public void handleEvent( Event event ) {
      handleDispose( event );
    }
  };


  /**
   * Index of the last tab reported to activeViewChanged. It is -1 until the first report.
   */
  private int activeIx = -1;

  private boolean insideTabChanged;

  public ViewHolder( Composite parent ) {
    // When a subclass vetoes a tab through canShowViewer, the first tab is selected instead.
    // tabChanged runs in both cases, so the hook sees whichever tab ends up selected.
    tabFolder = new CTabFolder( parent, SWT.FLAT | SWT.BOTTOM ){

      @Override
      public void showItem( CTabItem item ) {
        int tabIx = tabFolder.indexOf( item );
        if( canShowViewer( tabIx ) ) {
          super.showItem( item );
        } else {
          setSelection( 0 );
        }
        tabChanged();
      }
    };
  }
  
  @Override
  public void activate( int index ) {
    // Only the upper bound is checked here. Focus goes to the folder before the selection changes.
    if( index >= tabFolder.getItemCount() ) {
      throw new IndexOutOfBoundsException();
    }
    tabFolder.setFocus();
    tabFolder.setSelection( index );
  }

  /**
   * Hook for subclasses that does nothing by default. The first call passes -1 as oldIndex.
   */
  protected void activeViewChanged( int oldIndex, int newIndex ) {
  }

  @Override
  public void addActiveViewListener( IActiveViewListener listener ) {
    addListenerObject( listener );
  }

  /**
   * @return the new tab item.
   */
  protected CTabItem addTab() {
    // The new item is appended at the end. updateLayout makes the tab row visible once a second
    // tab exists.
    CTabItem item = new CTabItem( tabFolder, SWT.NONE );
    item.addListener( SWT.Dispose, onDispose );
    updateLayout();
    return item;
  }

  @Override
  public int add( IMvcView view ) {
    CTabItem tabItem = addTab();
    int tabIx = tabFolder.indexOf( tabItem );
    placeViewInTab( view, tabIx );
    // The returned index is the same as tabIx, because addTab always appends.
    return tabFolder.getItemCount() - 1;
  }

  protected boolean canShowViewer( int viewerIndex ) {
    return true;
  }

  protected abstract IMvcView createView( Composite parent, int viewIx );
  
  /**
   * Notifies the listeners registered through addActiveViewListener with this holder as the
   * source.
   */
  protected void fireActiveViewerChanged( final int oldIndex, final int newIndex ) {
    NotifyUtil.fireActiveViewerChanged( getListeners(), this, oldIndex, newIndex );
  }
  
  /**
   * Never creates a view. It returns null when the folder is disposed, nothing is selected, or the
   * selected tab has no view yet.
   */
  @Override
  public IMvcView activeView() {
    IMvcView retval = null;
    if( !tabFolder.isDisposed() ) {
      CTabItem selection = tabFolder.getSelection();
      if( selection != null ) {
        retval = view( tabFolder.indexOf( selection ), false );
      }
    }
    return retval;
  }
  
  @Override
  public <T> T getAdapter( Class<T> adapter ) {
    return AdaptableUtil.getAdapter( activeView(), adapter );
  }
  
  @Override
  public Control getControl() {
    return tabFolder;
  }
  
  /**
   * getItem throws for an index out of range. When a view is created, placeViewInTab also selects
   * its tab, so lazy creation changes the selection.
   */
  @Override
  public IMvcView view( int viewIx, boolean create ) {
    CTabItem tab = tabFolder.getItem( viewIx );
    Object data = tab.getData( VIEWER_KEY );
    if( data instanceof IMvcView ) {
      return ( IMvcView )data;
    }
    if( !create ) {
      return null;
    }
    IMvcView retval = createView( tabFolder, viewIx );
    placeViewInTab( retval, viewIx );
    return retval;
  }

  /**
   * With created set, only tabs that already hold a view are counted. Otherwise all tabs are
   * counted, including empty ones.
   */
  @Override
  public int viewCount( boolean created ) {
    int retval;
    if( created ) {
      IMvcView[] views = views( false );
      retval = views.length;
    } else {
      retval = tabFolder.getItemCount();
    }
    return retval;
  }

  @Override
  public IMvcView[] views( boolean create ) {
    // With create set, every missing view is built in tab order, and because each creation selects
    // its tab, the last newly created tab ends up selected.
    CTabItem[] tabs = tabFolder.getItems();
    List<IMvcView> views = new LinkedList<IMvcView>();
    for( int tabIx = 0; tabIx < tabs.length; tabIx++ ) {
      IMvcView view = view( tabIx, create );
      if( view != null ) {
        views.add( view );
      }
    }
    return views.toArray( new IMvcView[ views.size() ] );
  }
  
  /**
   * Runs during the item's Dispose event, before the item is marked disposed. Failures from the
   * view are swallowed so that the data is cleared and the control is still disposed.
   */
  protected void handleDispose( Event event ) {
    Widget widget = event.widget;
    if( !widget.isDisposed() && widget instanceof CTabItem ) {
      CTabItem tabItem = ( CTabItem )widget;
      Object data = tabItem.getData( VIEWER_KEY );
      if( data instanceof IMvcView ) {
        try {
          IMvcView view = ( IMvcView )data;
          view.disconnect();
          view.dispose();
        } catch( Throwable cantInterfereHere ) {
        } finally {
          tabItem.setData( VIEWER_KEY, null );
        }
      }
      Control control = tabItem.getControl();
      if( control != null && !control.isDisposed() ) {
        control.dispose();
      }
    }
  }
  
  /**
   * Compares with equals and returns -1 when no tab holds the view. Tabs without a view are
   * skipped.
   */
  @Override
  public int indexOf( IMvcView view ) {
    int viewCount = tabFolder.getItemCount();
    for( int viewIx = 0; viewIx < viewCount; viewIx++ ) {
      Object data = tabFolder.getItem( viewIx ).getData( VIEWER_KEY );
      if( data != null && data.equals( view ) ) {
        return viewIx;
      }
    }
    return -1;
  }

  /**
   * The cast requires every view to be a JFace Viewer. It stores this holder on the viewer, gives
   * the tab the view's control, and selects the tab.
   */
  private void placeViewInTab( IMvcView view, int viewIx ) {
    CTabItem tabItem = tabFolder.getItem( viewIx );
    tabItem.setData( VIEWER_KEY, view );
    ( ( Viewer )view ).setData( "VIEW_HOLDER_KEY", this );
    tabItem.setControl( view.control() );
    tabFolder.setSelection( viewIx );
  }

  /**
   * Refreshes only views that already exist and are Viewers. It never creates views.
   */
  protected void refresh() {
    IMvcView[] views = views( false );
    for( int viewIx = 0; viewIx < views.length; viewIx++ ) {
      if( views[ viewIx ] instanceof Viewer ) {
        ( ( Viewer )views[ viewIx ] ).refresh();
      }
    }
  }

  @Override
  public void removeActiveViewListener( IActiveViewListener listener ) {
    removeListenerObject( listener );
  }

  /**
   * Removes the tab item at the given index.
   *
   * @param index
   *            the tab-index.
   */
  @Override
  public void remove( int index ) {
    // After removal the last remaining tab is selected, not the neighbour of the removed one. With
    // no tabs left, the selection is not changed.
    CTabItem tabItem = tabFolder.getItem( index );
    tabItem.dispose();
    int itemCount = tabFolder.getItemCount();
    if( itemCount > 0 ) {
      tabFolder.setSelection( itemCount - 1 );
    }
    updateLayout();
  }

  ////////////
  // helping

  private void tabChanged() {
    // Guards against re-entry if a listener changes the selection. activeIx records the last tab
    // already reported, so repeated calls for the same tab do nothing; a selection changed by the
    // handler is reported next.
    if( !insideTabChanged ) {
      insideTabChanged = true;
      try {
        int selIx = tabFolder.getSelectionIndex();
        while( ( selIx != -1 ) && selIx != activeIx ) {
          int oldIx = activeIx;
          activeIx = selIx;
          activeViewChanged( oldIx, selIx );
          selIx = tabFolder.getSelectionIndex();
        }
      } finally {
        insideTabChanged = false;
      }
    }
  }

  /**
   * A tab height of 0 hides the tab row for zero or one tab, and -1 restores the default height
   * once two or more tabs exist.
   */
  protected void updateLayout() {
    int itemCount = tabFolder.getItemCount();
    tabFolder.setTabHeight( itemCount < 2 ? 0 : -1 );
    tabFolder.layout();
  }

}
