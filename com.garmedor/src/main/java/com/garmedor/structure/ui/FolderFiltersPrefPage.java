/*
 * Edits the folder filters through a table backed by an overlay filter set. The table lists only
 * the FolderFilter entries of that set. New and edited filters go into the overlay, and performOk
 * commits the overlay to the active filters, so no edit reaches the active filters until the page
 * is confirmed.
 */
package com.garmedor.structure.ui;

import com.garmedor.DocType;
import com.garmedor.FilterTable;
import com.garmedor.interfaces.IFilter;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.PathFilter;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.BaseFiltersPrefPage;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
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
        // Columns 0 and 1 show the action and the target, and any other index falls to the display
        // expression, which matches the three columns that setupTable adds.
        switch( columnIndex ) {
          case 0:
            return filter.action().toString();
          case 1:
            return filter.target().toString();
          default:
            return filter.getDisplayExpression();
        }
      }

      /** The filter set holds the text filters too; this page lists the folder filters only. */
      @Override
      protected Object[] getFilterElements( final List<IFilter> filters ) {
        return filters.stream().filter( filter -> filter instanceof FolderFilter ).toArray();
      }

      @Override
      protected void setupTable( final Table table ) {
        addColumn( table, tcLayout, UIMsg.FolderFiltersPrefPage_action, 1 );
        addColumn( table, tcLayout, UIMsg.FolderFiltersPrefPage_target, 1 );
        addColumn( table, tcLayout, UIMsg.BaseFiltersPrefPage_expression, 3 );
      }
    };
    filterTable.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
    filterTable.setFilters( overlayFilters() );
  }

  @Override
  protected void handleEdit() {
    final IFilter selected = selectedFilter();
    // Only PathFilter entries can be edited here, so another kind of filter, or no selection at
    // all, leaves the page unchanged.
    if( !( selected instanceof PathFilter ) ) {
      return;
    }
    final PathFilter filter = ( PathFilter )selected;
    final String exp = askExpression( UIMsg.BaseFiltersPrefPage_editFilter, filter.getExpression() );
    // A null from askExpression leaves the filter as it was.
    if( exp != null ) {
      // The old filter is replaced by a new PathFilter that keeps its action, target, regex flag,
      // case flag and enabled state, so only the expression changes.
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
      // The flags follow the constructor order used in handleEdit, so the new filter covers both
      // files and folders (Target.BOTH), is not of regex type, ignores case, and starts enabled.
      overlayFilters().add( new PathFilter( FolderFilter.Action.EXCLUDE, FolderFilter.Target.BOTH, exp, false, false, true ) );
      filterTable.refresh( null );
    }
  }

  @Override
  public boolean performOk() {
    // The page's OK result is the result of committing the overlay, so whatever that commit
    // returns decides whether the page accepts.
    return commitOverlayToActiveFilters();
  }
}
