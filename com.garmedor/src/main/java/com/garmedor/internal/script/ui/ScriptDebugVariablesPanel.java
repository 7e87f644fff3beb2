/*
 * A read-only table of variable names and values for a paused script frame, with a header label
 * above it, hidden when created. showFrame() refills the rows list that the viewer holds as its
 * input, and refresh() then re-reads that list, so no new setInput is needed. clear() empties the
 * same list, resets the header and hides the panel. Both methods touch SWT widgets, so they must
 * run on the display thread.
 */
package com.garmedor.internal.script.ui;

import com.garmedor.script.ScriptDebugFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * A read-only "Variables" panel showing the local variables of a paused frame.
 * Hidden unless a frame is shown.
 */
public final class ScriptDebugVariablesPanel extends Composite {

  private final Label headerLabel;
  private final TableViewer viewer;

  /** Internal row model; provides the name/value columns. */
  private static final class VariableRow {
    final String name;
    final String value;

    VariableRow( final String name,
                 final String value ) {
      this.name = name;
      this.value = value;
    }
  }

  /**
   * The viewer holds this list object as its input, so showFrame and clear change it in place and
   * never replace it.
   */
  private final List<VariableRow> rows = new ArrayList<VariableRow>();

  public ScriptDebugVariablesPanel( final Composite parent ) {
    super( parent, SWT.NONE );
    setLayout( new GridLayout( 1, false ) );

    this.headerLabel = new Label( this, SWT.NONE );
    this.headerLabel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
    this.headerLabel.setText( "Variables" );

    this.viewer = new TableViewer( this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER );
    Table table = this.viewer.getTable();
    table.setHeaderVisible( true );
    table.setLinesVisible( true );
    table.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

    TableViewerColumn nameCol = new TableViewerColumn( this.viewer, SWT.LEFT );
    nameCol.getColumn().setText( "Name" );
    // The column widths are fixed pixel values and are not recomputed from the content.
    nameCol.getColumn().setWidth( 140 );
    nameCol.setLabelProvider( new ColumnLabelProvider() {
      @Override
      public String getText( final Object element ) {
        // Each element is a VariableRow, since the rows list is the viewer's only input.
        return ( (VariableRow)element ).name;
      }
    } );

    TableViewerColumn valueCol = new TableViewerColumn( this.viewer, SWT.LEFT );
    valueCol.getColumn().setText( "Value" );
    valueCol.getColumn().setWidth( 320 );
    valueCol.setLabelProvider( new ColumnLabelProvider() {
      @Override
      public String getText( final Object element ) {
        return ( (VariableRow)element ).value;
      }
    } );

    this.viewer.setContentProvider( ArrayContentProvider.getInstance() );
    this.viewer.setInput( this.rows );

    // The panel stays hidden until showFrame is called.
    setVisible( false );
  }

  /** Shows the captured variables (paused state). */
  public void showFrame( final ScriptDebugFrame frame ) {
    this.rows.clear();
    // Row order follows the iteration order of the frame's variables map, and an empty map gives
    // an empty table.
    for( Map.Entry<String, String> entry : frame.variables.entrySet() ) {
      this.rows.add( new VariableRow( entry.getKey(), entry.getValue() ) );
    }
    this.headerLabel.setText( "Variables \u2014 paused at line " + frame.lineNumber );
    this.viewer.refresh();
    setVisible( true );
    layout();
    // The parent and all its descendants are laid out again, so the new visibility and header text
    // are reflected in the surrounding layout.
    getParent().layout( true, true );
  }

  /** Clears the panel and hides it. */
  public void clear() {
    this.rows.clear();
    this.headerLabel.setText( "Variables" );
    this.viewer.refresh();
    setVisible( false );
    layout();
    getParent().layout( true, true );
  }
}
