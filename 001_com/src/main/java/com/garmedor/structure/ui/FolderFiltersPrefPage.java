package com.garmedor.structure.ui;

import com.garmedor.DocType;
import com.garmedor.FilterTable;
import com.garmedor.interfaces.IFilter;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.PathFilter;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.BaseFiltersPrefPage;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The folder filters: which files and folders a folder comparison includes or excludes by path. Its
 * copy under a comparison changes that comparison's filters only.
 */
public class FolderFiltersPrefPage extends BaseFiltersPrefPage {

  @Override
  protected DocType docType() {
    return DocType.FOLDER;
  }

  @Override
  protected void createFilterTable( final Composite parent ) {
    filterTable = new FilterTable( parent, SWT.NONE, overlayFilters() ) {

      @Override
      protected String getColumnText( final Object element, final int columnIndex ) {
        final FolderFilter filter = ( FolderFilter )element;
        switch( columnIndex ) {
          case 0:
            return filter.action().toString();
          case 1:
            return filter.target().toString();
          default:
            return filter.getDisplayExpression();
        }
      }

      @Override
      protected void setupTable( final Table table ) {
        final String[] titles = { UIMsg.FolderFiltersPrefPage_action, UIMsg.FolderFiltersPrefPage_target,
            UIMsg.BaseFiltersPrefPage_expression };
        final int[] weights = { 1, 1, 3 };
        for( int i = 0; i < titles.length; i++ ) {
          final TableColumn column = new TableColumn( table, SWT.LEFT );
          column.setText( titles[ i ] );
          tcLayout.setColumnData( column, new ColumnWeightData( weights[ i ] ) );
        }
      }
    };
    filterTable.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
    filterTable.setFilters( overlayFilters() );
  }

  private String askExpression( final String title, final String initial ) {
    final InputDialog dialog = new InputDialog( getShell(), title, UIMsg.BaseFiltersPrefPage_expression, initial, null );
    return dialog.open() == Window.OK && !dialog.getValue().isEmpty() ? dialog.getValue() : null;
  }

  @Override
  protected void handleEdit() {
    final IFilter selected = selectedFilter();
    if( !( selected instanceof PathFilter ) ) {
      return;
    }
    final PathFilter filter = ( PathFilter )selected;
    final String exp = askExpression( UIMsg.BaseFiltersPrefPage_editFilter, filter.getExpression() );
    if( exp != null ) {
      overlayFilters().replace( filter, new PathFilter( filter.action(), filter.target(), exp, filter.isRegexType(),
          filter.isCaseSensitive(), filter.isEnabled() ), true );
      filterTable.refresh( null );
    }
  }

  /** A new filter excludes the files and folders whose path matches the expression. */
  @Override
  protected void handleNew( final ToolItem item ) {
    final String exp = askExpression( UIMsg.BaseFiltersPrefPage_newFilter, "" ); //$NON-NLS-1$
    if( exp != null ) {
      overlayFilters().add( new PathFilter( FolderFilter.Action.EXCLUDE, FolderFilter.Target.BOTH, exp, false, false, true ) );
      filterTable.refresh( null );
    }
  }

  @Override
  public boolean performOk() {
    return commitOverlayToActiveFilters();
  }
}
