/*
 * Edits the text filters through an overlay copy of the filter set. A table shows only the
 * TextFilter entries, with a description column and an expression column. The new and edit actions
 * ask for an expression and write the result into the overlay, and performOk commits the overlay
 * to the active filters. A rejected regular expression is reported and leaves the overlay as it
 * was.
 */
package com.garmedor.text.ui;

import com.garmedor.DocType;
import com.garmedor.FilterTable;
import com.garmedor.interfaces.IFilter;
import com.garmedor.text.TextFilter;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.BaseFiltersPrefPage;
import com.norvabex.util.Const;

import java.util.regex.PatternSyntaxException;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The text filters: regular expressions whose matches are left out when texts are compared. Its
 * copy under a comparison changes that comparison's filters only.
 */
public class TextFiltersPrefPage extends BaseFiltersPrefPage {

  @Override
  protected DocType docType() {
    return DocType.TEXT;
  }

  @Override
  protected void createFilterTable( final Composite parent ) {
    // The anonymous table supplies both the rows and the columns, and getColumnText must match
    // setupTable: column 0 is the description and every other index shows the display expression.
    filterTable = new FilterTable( parent, SWT.NONE, overlayFilters() ) {

      @Override
      protected String getColumnText( final Object element, final int columnIndex ) {
        final IFilter filter = ( IFilter )element;
        return columnIndex == 0 ? filter.getDescription() : filter.getDisplayExpression();
      }

      /** The filter set holds the folder filters too; this page lists the text filters only. */
      @Override
      protected Object[] getFilterElements( final List<IFilter> filters ) {
        return filters.stream().filter( filter -> filter instanceof TextFilter ).toArray();
      }

      @Override
      protected void setupTable( final Table table ) {
        addColumn( table, tcLayout, UIMsg.BaseFiltersPrefPage_description, 2 );
        addColumn( table, tcLayout, UIMsg.BaseFiltersPrefPage_expression, 3 );
      }
    };
    filterTable.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
    filterTable.setFilters( overlayFilters() );
  }

  @Override
  protected void handleEdit() {
    // With no row selected there is nothing to edit, so no prompt is shown.
    final IFilter filter = selectedFilter();
    if( filter == null ) {
      return;
    }
    // A null answer skips both the edit and the table refresh.
    final String exp = askExpression( UIMsg.BaseFiltersPrefPage_editFilter, filter.getExpression() );
    if( exp != null ) {
      try {
        // Only the expression changes; target, enabled state and description are copied from the
        // old filter. The cast relies on the selected filter being a TextFilter, as
        // getFilterElements lists no other kind.
        final TextFilter edited = new TextFilter( exp, ( ( TextFilter )filter ).target(), filter.isEnabled(),
            filter.getDescription(), null );
        overlayFilters().replace( filter, edited, true );
      } catch( final PatternSyntaxException ex ) {
        // A bad pattern makes the constructor throw before replace runs, so the overlay keeps the
        // old filter.
        UiUtil.showError( UIMsg.RegexAlert_invalidRegex + Const.LINE_ENDING + ex.getDescription() );
      }
      // The table is refreshed on both paths so it always shows the overlay's current content.
      filterTable.refresh( null );
    }
  }

  @Override
  protected void handleNew( final ToolItem item ) {
    final String exp = askExpression( UIMsg.BaseFiltersPrefPage_newFilter, "" ); //$NON-NLS-1$
    if( exp != null ) {
      try {
        // A new filter uses the CHARS target, starts enabled, and takes its own expression as its
        // description.
        overlayFilters().add( new TextFilter( exp, TextFilter.Target.CHARS, true, exp, null ) );
      } catch( final PatternSyntaxException ex ) {
        UiUtil.showError( UIMsg.RegexAlert_invalidRegex + Const.LINE_ENDING + ex.getDescription() );
      }
      filterTable.refresh( null );
    }
  }

  @Override
  public boolean performOk() {
    // The overlay edits reach the active filters only here, and the commit's result decides
    // whether OK is accepted.
    return commitOverlayToActiveFilters();
  }
}
