/*
 * Shows a chain of diff summaries as HTML tables in a browser inside a resizable dialog, and lets
 * the user copy, save or print them. setDiffSummaryProvider stores the provider and its summary.
 * createDialogArea builds the browser and reads the provider's title, and createContents then
 * calls initialize, which renders the chain through HTMLFormatter and keeps the result in html.
 * The copy and save actions reuse that cached html, and copy also renders tab-separated text
 * through CSVFormatter. Printing walks the same chain but draws each summary's tableData straight
 * onto printer pages, so the provider must be set before the dialog's contents are created.
 */
package com.garmedor.internal.ui.dialogs;

import com.garmedor.Msg;
import com.garmedor.internal.ContextId;
import com.garmedor.ui.ButtonFactory;
import com.garmedor.ui.IDiffSummary;
import com.garmedor.ui.IDiffSummaryItem;
import com.garmedor.ui.IDiffSummaryProvider;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.printing.HeaderFooterPrintOp;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.ui.OSFileDialog;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.Const;
import com.norvabex.util.OS;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

//==================================================================================================================================================
public class DiffSummaryDialog
extends TrayDialog
implements IPrintable
{
//- Class Attributes ===============================================================================================================================

public static final int COPY_ID = 1024;
/**
 * Button ids for the copy and save actions, matched in createButtonAction. They differ from the
 * ids 2 and 4 that the page-setup and print buttons use.
 */
public static final int SAVE_AS_ID = 2048;

//- Class Nested Types =============================================================================================================================

//-------------------------------------------------------------------------------------------------------------------------------------------------
private
class
  Printing
extends HeaderFooterPrintOp
{

  /**
   * Print operation that lays out each summary's tableData as a grid of bordered cells, starting a
   * new page whenever the next row would pass the bottom margin.
   */
  public
  Printing
  (
    IPrinter       printer,
    IProgressMonitor progressMonitor
  )
  {
    // The dialog area's font is read through UiExecutor because SWT widgets may only be touched
    // from the UI thread. The disposal check is repeated inside the runnable because the control
    // may be disposed by the time the runnable runs.
    super( printer, progressMonitor );
    Control control = getDialogArea();
    if( control != null && !control.isDisposed() )
    {
      UiExecutor.instance().execute( new Runnable() { @Override public void run() {
        if( control != null && !control.isDisposed() )
        {
          Font font = control.getFont();
          if( font != null )
            Printing.this.setFontData( font.getFontData()[0] );
        }
      }} );
    }
  }

  /**
   * Supplies a fresh Printing bound to the given printer and monitor whenever the base print
   * operation asks for a new instance.
   */
  @Override
  protected
  HeaderFooterPrintOp
  newInstance
  (
    IPrinter       printer,
    IProgressMonitor progressMonitor
  )
  {
    return new Printing( printer, progressMonitor );
  }

  /**
   * Top and bottom margins come from MARGIN_HEIGHT inches times the vertical DPI, so at 600 dpi
   * each margin is 60 pixels and the usable height shrinks by 120. Each later summary starts one
   * margin below the row where the previous one ended. Integer.MIN_VALUE is the sentinel for a
   * page that could not be started, and it stops the walk.
   */
  @Override
  protected
  void
  print()
  {
    int marginHeight = Math.round( Printing.MARGIN_HEIGHT * getPrinterDPI().y );
    Rectangle printableAreaBounds = getPrintableArea();
    printableAreaBounds.y += marginHeight;
    printableAreaBounds.height -= 2 * marginHeight;

    int y = printableAreaBounds.y;
    for( IDiffSummary summary = DiffSummaryDialog.this.summary; summary != null; summary = summary.nextSummary() )
    {
      int result = print( printableAreaBounds, summary, y );
      if( result == Integer.MIN_VALUE )
        break;
      y = result + marginHeight;
    }
  }

  /**
   * Measures the whole table before printing anything, so that every row gets the height of its
   * tallest cell and every column gets the width of its widest cell. It returns the y just below
   * the last row, or Integer.MIN_VALUE if printing stopped.
   */
  private
  int
  print
  (
    Rectangle printableAreaBounds,
    IDiffSummary  summary,
    int        y
  )
  {
    String[][] tableData = summary.tableData();
    int rowCount = tableData.length;
    // An empty table has no first row, so the column count is taken as zero and nothing is drawn.
    int columnCount = rowCount > 0 ? tableData[0].length : 0;
    Point dpi = getPrinterDPI();
    int[] rowHeights = new int[rowCount];
    int[] columnWidths = new int[columnCount];
    // Padding is given in inches and converted to device pixels. At 600 dpi that is 60 pixels
    // across and 30 down, so a text extent of 100 by 40 becomes a 220 by 100 cell.
    int cellPaddingX = Math.round( Printing.CELL_PADDING_X * dpi.x );
    int cellPaddingY = Math.round( Printing.CELL_PADDING_Y * dpi.y );
    for( int rowIx = 0; rowIx < rowCount; rowIx++ )
    {
      for( int columnIx = 0; columnIx < columnCount; columnIx++ )
      {
        Point textExtent = textExtent( tableData[rowIx][columnIx] );
        textExtent.x += 2 * cellPaddingX;
        textExtent.y += 2 * cellPaddingY;
        if( rowHeights[rowIx] < textExtent.y )
          rowHeights[rowIx] = textExtent.y;
        if( columnWidths[columnIx] < textExtent.x )
          columnWidths[columnIx] = textExtent.x;
      }
    }
    for( int rowIx = 0; rowIx < rowCount; rowIx++ )
    {
      y = print( printableAreaBounds, rowIx, tableData[rowIx], y, columnWidths, rowHeights[rowIx], new Point( cellPaddingX, cellPaddingY ) );
      if( y == Integer.MIN_VALUE )
        break;
    }
    return y;
  }

  /**
   * Draws one row at y and returns the y of its bottom edge. It returns Integer.MIN_VALUE when a
   * needed page could not be started.
   */
  private
  int
  print
  (
    Rectangle printableAreaBounds,
    int     rowIndex,
    String[] rowData,
    int     y,
    int[]   columnWidths,
    int     rowHeight,
    Point   cellPadding
  )
  {
    // A row that would pass the bottom of the usable area closes the page, and the row moves to
    // the top of the next one.
    if( y + rowHeight > printableAreaBounds.y + printableAreaBounds.height )
    {
      endPage();
      y = printableAreaBounds.y;
    }
    // A row at the very top, whether it is the first row printed or one moved down by a page
    // break, opens a page first. A summary that starts lower down stays on the current page.
    if( y == printableAreaBounds.y )
    {
      if( !startPage() )
        return Integer.MIN_VALUE;
    }
    int columnCount = columnWidths.length;
    Device device = getPrinterDevice();
    // Row 0 gets the header background fill. It is drawn only where row 0 is printed, so it is not
    // repeated after a page break.
    if( rowIndex == 0 )
    {
      int x = printableAreaBounds.x;
      for( int columnIx = 0; columnIx < columnCount; columnIx++ )
      {
        int columnWidth = columnWidths[columnIx];
        // Colors are device resources, so each one is created for the printer device and disposed
        // right after use.
        Color bg = new Color( device, DiffSummaryDialog.TABLE_HEADER_BACKGROUND_COLOR );
        fillRectangle( x, y, columnWidth, rowHeight, bg );
        bg.dispose();
        x += columnWidth;
      }
    }
    int x = printableAreaBounds.x;
    for( int columnIx = 0; columnIx < columnCount; columnIx++ )
    {
      int columnWidth = columnWidths[columnIx];
      Color fg = null;
      if( rowIndex == 0 )
        fg = new Color( device, DiffSummaryDialog.TABLE_HEADER_FOREGROUND_COLOR );
      // The text box is the cell minus its padding on both sides. A null color is passed for rows
      // other than row 0.
      drawText( rowData[columnIx], x + cellPadding.x, y + cellPadding.y, columnWidth - 2 * cellPadding.x, rowHeight - 2 * cellPadding.y, fg );
      if( fg != null )
        fg.dispose();
      // Borders are shared between neighbours. Each cell draws its right and bottom edges, the
      // first column adds the left edge, and row 0 adds the top edge, so no line is drawn twice.
      if( rowIndex == 0 )
        drawLine( x, y, x + columnWidth, y );
      if( columnIx == 0 )
        drawLine( x, y, x, y + rowHeight );
      drawLine( x + columnWidth, y, x + columnWidth, y + rowHeight );
      drawLine( x, y + rowHeight, x + columnWidth, y + rowHeight );
      x += columnWidth;
    }
    return y + rowHeight;
  }

  /**
   * Sizes in inches, turned into pixels with the printer DPI.
   */
  private static final float CELL_PADDING_X = 0.1f;
  private static final float CELL_PADDING_Y = 0.05f;
  private static final float MARGIN_HEIGHT = 0.1f;

}

//=================================================================================================================================================
private static
class
  Formatter
{

  /**
   * Base formatter for plain output. It gives empty markup for every element, a plain space for
   * empty cells and the text unchanged, so toSubstring can emit any format through the same calls.
   */
  public
  Formatter
  ()
  {
  }

  public
  String
  getFooter()
  {
    return "";
  }

  public
  String
  getHeader()
  {
    return "";
  }

  public
  String
  getNonBreakingSpace()
  {
    return " ";
  }

  /**
   * Returns nothing whatever the input, so plain output drops each summary's description.
   */
  public
  String
  getParagraph
  (
    String text
  )
  {
    return "";
  }

  public
  String
  getText
  (
    String text
  )
  {
    return text;
  }

  public
  String
  getTableDataEnd()
  {
    return "";
  }

  public
  String
  getTableDataStart()
  {
    return "";
  }

  /**
   * A line ending after each table leaves one break between summaries in plain output.
   */
  public
  String
  getTableEnd()
  {
    return Const.LINE_ENDING;
  }

  public
  String
  getTableHeaderEnd()
  {
    return "";
  }

  /**
   * Spans are ignored here, so in plain output the deeper header rows are not shifted under their
   * parent items.
   */
  public
  String
  getTableHeaderStart
  (
    int colspan,
    int rowspan
  )
  {
    return "";
  }

  public
  String
  getTableRowEnd()
  {
    return "";
  }

  public
  String
  getTableRowStart
  (
    String cssClass
  )
  {
    return "";
  }

  public
  String
  getTableStart()
  {
    return "";
  }

}

//=================================================================================================================================================
private static
class
  CSVFormatter
extends Formatter
{
  /**
   * Tab-separated or other delimited text for the clipboard. Every data and header cell, the last
   * one included, is followed by the separator, and each row ends with a line ending.
   */
  public
  CSVFormatter
  (
    char separator
  )
  {
    this.separator = Character.toString( separator );
  }

  @Override
  public
  String
  getTableDataEnd()
  {
    return separator;
  }

  @Override
  public
  String
  getTableHeaderEnd()
  {
    // Header cells end like data cells, so header rows and property rows line up the same way.
    return getTableDataEnd();
  }

  @Override
  public
  String
  getTableRowEnd()
  {
    return Const.LINE_ENDING;
  }

  private final String separator;

}

//=================================================================================================================================================
private static
class
  HTMLFormatter
extends Formatter
{
  /**
   * Builds a full HTML page with one bordered table per summary. setFont and setStyle must be
   * called before getHeader to affect the page head.
   */
  public
  HTMLFormatter
  ()
  {
  }

  @Override
  public
  String
  getFooter()
  {
    return "</body></html>";
  }

  /**
   * The font rule takes the name and height of the font's first FontData. Its unit is "px" on OSX
   * and "pt" elsewhere. Each style block is added only when its value has been set.
   */
  @Override
  public
  String
  getHeader()
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "<html><head>" );
    if( font != null )
    {
      FontData fontData = font.getFontData()[0];
      sb.append( "<style> body,table {" );
      sb.append( " font-family: \"" );sb.append( fontData.getName() );sb.append( "\";" );
      sb.append( " font-size: " );sb.append( fontData.getHeight() );sb.append( OS.OSX ? "px" : "pt" );sb.append( ";" );
      sb.append( " } </style>" );
    }
    if( style != null )
    {
      sb.append( "<style>" );sb.append( style );sb.append( "</style>" );
    }
    sb.append( "</head><body>" );
    return sb.toString();
  }

  @Override
  public
  String
  getNonBreakingSpace()
  {
    return "&nbsp;";
  }

  @Override
  public
  String
  getParagraph
  (
    String str
  )
  {
    return "<p>" + str + "</p>";
  }

  /**
   * Escapes the five HTML-special characters so that names and values cannot form markup, for
   * example "a<b" becomes "a&lt;b". Null passes through as null.
   */
  @Override
  public
  String
  getText
  (
    String text
  )
  {
    if( text == null )
      return null;
    StringBuilder sb = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      switch( c )
      {
        case '&' : sb.append( "&amp;" ); break;
        case '<' : sb.append( "&lt;" ); break;
        case '>' : sb.append( "&gt;" ); break;
        case '"' : sb.append( "&quot;" ); break;
        case '\'' : sb.append( "&#39;" ); break;
        default : sb.append( c ); break;
      }
    }
    return sb.toString();
  }

  @Override
  public
  String
  getTableDataEnd()
  {
    return "</td>";
  }

  @Override
  public
  String
  getTableDataStart()
  {
    return "<td>";
  }

  @Override
  public
  String
  getTableEnd()
  {
    return "</table><br/>";
  }

  @Override
  public
  String
  getTableHeaderEnd()
  {
    return "</th>";
  }

  /**
   * Adds only spans greater than one. For example, (3, 1) gives <th colspan="3"> and (1, 2) gives
   * <th rowspan="2">.
   */
  @Override
  public
  String
  getTableHeaderStart
  (
    int colspan,
    int rowspan
  )
  {
    String str = "<th";
    if( colspan > 1 )
      str += " colspan=\"" + colspan + "\"";
    if( rowspan > 1 )
      str += " rowspan=\"" + rowspan + "\"";
    str += ">";
    return str;
  }

  @Override
  public
  String
  getTableRowEnd()
  {
    return "</tr>";
  }

  /**
   * cssClass is written as given, without escaping, so callers pass only known class names.
   */
  @Override
  public
  String
  getTableRowStart
  (
    String cssClass
  )
  {
    String str = "<tr";
    if( cssClass != null )
      str += " class=\"" + cssClass + "\"";
    str += ">";
    return str;
  }

  @Override
  public
  String
  getTableStart()
  {
    return "<table border=\"0\" cellspacing=\"0\" width=\"100%\">";
  }

  public
  void
  setFont
  (
    Font font
  )
  {
    this.font = font;
  }

  public
  void
  setStyle
  (
    String style
  )
  {
    this.style = style;
  }

  private Font font;
  private String style;

}

//- Class Methods ==================================================================================================================================

private static
List<List<IDiffSummaryItem>>
collectItemsInLevels
(
  IDiffSummary summary
)
{
  // Breaks the item tree into rows of a header, level by level. For top items A and B, where A has
  // children a1 and a2 and B has child b1, the result is [[A, B], [a1, a2, b1]]. A summary with no
  // items gives an empty list, which toSubstring skips.
  List<List<IDiffSummaryItem>> levels = new ArrayList<List<IDiffSummaryItem>>();
  List<IDiffSummaryItem> items = summary.getItems();
  if( !items.isEmpty() )
  {
    List<IDiffSummaryItem> level = new ArrayList<IDiffSummaryItem>();
    for( IDiffSummaryItem item : items )
      level.add( item );
    levels.add( level );
    // The loop stops at the first level whose items have no children, because expandLastLevel then
    // adds nothing and the size stays the same.
    for(;;)
    {
      int levelCount = levels.size();
      expandLastLevel( levels );
      int newLevelCount = levels.size();
      if( newLevelCount == levelCount )
        break;
    }
  }
  return levels;
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
private static
void
expandLastLevel
(
  List<List<IDiffSummaryItem>> levels
)
{
  // Gathers the children of every item in the deepest level, in order, into a new level. It
  // appends that level only when at least one child exists.
  List<IDiffSummaryItem> lastLevel = levels.get( levels.size() - 1 );
  List<IDiffSummaryItem> newLastLevel = new ArrayList<IDiffSummaryItem>();
  for( IDiffSummaryItem item : lastLevel )
  {
    IDiffSummaryItem[] subItems = item.items();
    for( IDiffSummaryItem subItem : subItems )
      newLastLevel.add( subItem );
  }
  if( newLastLevel.size() > 0 )
    levels.add( newLastLevel );
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
private static
String
toString
(
  IDiffSummary summary,
  Formatter        formatter
)
{
  // Wraps the formatter's header and footer around the tables of every summary reached through
  // nextSummary.
  StringBuffer str = new StringBuffer();
  str.append( formatter.getHeader() );
  while( summary != null )
  {
    toSubstring( summary, formatter, str );
    summary = summary.nextSummary();
  }
  str.append( formatter.getFooter() );
  return str.toString();
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
private static
void
toSubstring
(
  IDiffSummary summary,
  Formatter        formatter,
  StringBuffer     str
)
{
  // Writes one summary as a table: header rows for each item level, then one row per property,
  // holding the property name and the values of the deepest-level items.
  List<List<IDiffSummaryItem>> levels = collectItemsInLevels( summary );
  int levelCount = levels.size();
  if( levelCount == 0 )
    return;
  String description = summary.description();
  if( !StringUtil.isEmpty( description ) )
    str.append( formatter.getParagraph( formatter.getText( description ) ) );
  str.append( formatter.getTableStart() );
  String nonBreakingSpace = formatter.getNonBreakingSpace();
  String tableRowEnd = formatter.getTableRowEnd();
  String tableHeaderEnd = formatter.getTableHeaderEnd();
  String tableDataStart = formatter.getTableDataStart();
  String tableDataEnd = formatter.getTableDataEnd();

  for( int levelIx = 0; levelIx < levelCount; levelIx++ )
  {
    str.append( formatter.getTableRowStart( null ) );
    if( levelIx == 0 )
    {
      // The summary-name cell spans all header rows. Each item cell spans item.itemCount()
      // columns, so with the earlier example the header shows name (rowspan 2), A (colspan 2) and
      // B, then a1, a2 and b1.
      str.append( formatter.getTableHeaderStart( 1, levelCount ) );
      String nodeName = summary.getName();
      if( nodeName == null )
        nodeName = UIMsg.CompareSummaryDlg_name;
      str.append( formatter.getText( nodeName ) );
      str.append( tableHeaderEnd );
    }
    List<IDiffSummaryItem> items = levels.get( levelIx );
    for( IDiffSummaryItem item : items )
    {
      String name = item.getName();
      if( name == null )
        name = nonBreakingSpace;
      else
        name = formatter.getText( name );
      str.append( formatter.getTableHeaderStart( item.itemCount(), 1 ) );
      str.append( name );
      str.append( tableHeaderEnd );
    }
    str.append( tableRowEnd );
  }
  String[] props = summary.properties();
  // Values come only from the deepest level, because those items are the ones that line up one per
  // column under the header.
  List<IDiffSummaryItem> items = levels.get( levelCount - 1 );
  final String CONFLICTING = Msg.DeltaKind_conflicting;
  for( String prop : props )
  {
    // The conflicting property row is marked with the class that the bold style rule in
    // Z_HTML_STYLE targets.
    String cssClass = CONFLICTING.equals( prop ) ? TABLE_ROW_CONFLICTING_CSS_CLASS : null;
    str.append( formatter.getTableRowStart( cssClass ) );
    str.append( tableDataStart );
    if( prop != null )
      str.append( formatter.getText( prop ) );
    else
      str.append( nonBreakingSpace );
    str.append( tableDataEnd );
    for( IDiffSummaryItem item : items )
    {
      Object value = item.getValue( prop );
      str.append( tableDataStart );
      if( value != null )
        str.append( formatter.getText( String.valueOf( value ) ) );
      else
        str.append( DiffSummaryDialog.NULL_ITEM_VALUE );
      str.append( tableDataEnd );
    }
    str.append( tableRowEnd );
  }
  str.append( formatter.getTableEnd() );
}

//- Constructors ===================================================================================================================================

public
DiffSummaryDialog
(
  Shell parentShell
)
{
  // The dialog shows nothing until setDiffSummaryProvider has supplied a provider, and
  // createDialogArea needs that provider.
  super( parentShell );
}

//- Instance Methods ===============================================================================================================================

@Override
protected
void
configureShell
(
  Shell newShell
)
{
  super.configureShell( newShell );
  UiUtil.setHelpContextId( newShell, ContextId.COMPARISON_SUMMARY_DIALOG );
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
protected
IAction
createButtonAction
(
  int buttonId
)
{
  // Maps button ids to actions. Any other id, including those of the page-setup and print buttons,
  // yields null from this method.
  IAction action;
  switch( buttonId )
  {
    case DiffSummaryDialog.COPY_ID :
      action = new Action()
      {
        @Override
        public void run()
        {
          Clipboard clipboard = new Clipboard( UiUtil.display() );
          try
          {
            // The clipboard is offered two flavours: tab-separated text built fresh from the
            // summary, and the html cached by initialize.
            clipboard.setContents( new Object[]{ DiffSummaryDialog.toString( summary, new CSVFormatter( '\t' ) ), html }, new Transfer[]{ TextTransfer.getInstance(), HTMLTransfer.getInstance() } );
          }
          finally
          {
            // Clipboard holds native resources, so it is disposed even if setContents throws.
            clipboard.dispose();
          }
        }
      };
      break;
    case DiffSummaryDialog.SAVE_AS_ID :
      action = new Action()
      {
        @Override
        public void run()
        {
          FileDialog dialog = new OSFileDialog( getShell(), SWT.SAVE );
          dialog.setFilterExtensions( new String[]{ "*.html", Msg.Common_allFiles_extension } );
          dialog.setFilterNames( new String[]{ UIMsg.CompareSummaryDlg_htmlFiles_name, Msg.Common_allFiles_name } );
          dialog.setFileName( UIMsg.CompareSummaryDlg_fileName );
          // A null path means the user cancelled the file dialog, so nothing is written.
          String filePath = dialog.open();
          if( filePath != null )
          {
              try
              {
                  // FileWriter writes the cached html in the platform's default encoding. The
                  // writer is closed in finally, and any IOException, from opening the file as
                  // well, is shown to the user as an error dialog.
                  OutputStreamWriter outputStreamWriter = new FileWriter(filePath);
                  try
                  {
                    outputStreamWriter.write( html );
                  }
                  finally
                  {
                    outputStreamWriter.close();
                  }
              }
              catch( IOException x )
              {
                MessageDialog.openError( DiffSummaryDialog.this.getShell(), null, x.getMessage() );
              }
          }
        }
      };
      break;
    default :
      action = null;
      break;
  }
  return action;
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
@Override
protected
void
createButtonsForButtonBar
(
  Composite parent
)
{
  parent.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
  // Delegates action lookup back to this dialog, so button presses and createButtonAction share
  // one mapping.
  ButtonFactory buttonFactory = new ButtonFactory()
  {
    @Override
    protected
    IAction
    createButtonAction
    (
      int buttonId
    )
    {
      return DiffSummaryDialog.this.createButtonAction( buttonId );
    }
  };
  Listener buttonSelectionListener = new Listener()
  {
    @Override
    public
    void
    handleEvent
    (
      Event event
    )
    {
      // A button with no action or a disabled action does nothing when pressed.
      IAction action = buttonFactory.getButtonAction( (Button)event.widget );
      if( action != null && action.isEnabled() )
        action.run();
    }
  };
  Button btnCopy = buttonFactory.createButton( parent, DiffSummaryDialog.COPY_ID, Msg.Common_copy, false );
  btnCopy.addListener( SWT.Selection, buttonSelectionListener );
  Button btnPageSetup = buttonFactory.createButton( parent, 2, Msg.Common_pageSetup + "...", false );
  btnPageSetup.addListener( SWT.Selection, buttonSelectionListener );
  Button btnPrint = buttonFactory.createButton( parent, 4, Msg.Common_print, false );
  btnPrint.addListener( SWT.Selection, buttonSelectionListener );
  Button btnSaveAs = buttonFactory.createButton( parent, DiffSummaryDialog.SAVE_AS_ID, Msg.Common_saveAs, false );
  btnSaveAs.addListener( SWT.Selection, buttonSelectionListener );
  // The spacer label fills the extra width and pushes the OK button to the right edge. It is
  // created directly rather than through createButton, so the grid's column count is raised for it
  // by hand here.
  Label lblSpacer = new Label( parent, SWT.NONE );
  lblSpacer.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
  GridLayout parentLayout = (GridLayout)parent.getLayout();
  ++parentLayout.numColumns;
  // Columns must not be equal width, or the spacer could not take up the spare room.
  parentLayout.makeColumnsEqualWidth = false;
  createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true );
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
@Override
protected
Control
createContents
(
  Composite parent
)
{
  // initialize must run after super.createContents, because the browser and dialog font exist only
  // once the dialog area has been built.
  Control contents = super.createContents( parent );
  initialize();
  return contents;
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
@Override
protected
Control
createDialogArea
(
  Composite parent
)
{
  // The shell title comes from the provider's summary, so calling this before
  // setDiffSummaryProvider would dereference a null provider.
  Composite dlgArea = (Composite)super.createDialogArea( parent );
  browser = new Browser( dlgArea, SWT.BORDER );
  browser.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
  getShell().setText( dsProvider.summary().title() );
  applyDialogFont( dlgArea );
  return dlgArea;
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
protected
HeaderFooterPrintOp
createPrintOp
(
  IPrinter       printer,
  IProgressMonitor progressMonitor
)
{
  return new Printing( printer, progressMonitor );
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
@Override
protected
Point
getInitialSize()
{
  // The width is computed for a fixed height of 350 pixels, with 20 pixels added. On GTK the
  // height gets 60 more pixels.
  Point shellSize = getShell().computeSize( SWT.DEFAULT, DiffSummaryDialog.INITIAL_HEIGHT, true );
  shellSize.x += 20;
  if( OS.GTK )
    shellSize.y += 60;
  return shellSize;
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
@Override
protected
int
getShellStyle()
{
  return super.getShellStyle() | SWT.RESIZE;
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
private
void
initialize()
{
  // Returns early when the browser does not exist yet, which happens when the provider is set
  // before the dialog opens. createContents calls this again once the browser is there.
  if( browser == null || browser.isDisposed() )
    return;
  // Turns the header RGB constants into CSS colors, so 0x88 on each channel becomes
  // rgb(136,136,136), and puts them into the placeholders of the style template.
  String tableHeaderBackgroundColor = "rgb(" + DiffSummaryDialog.TABLE_HEADER_BACKGROUND_COLOR.red + "," + DiffSummaryDialog.TABLE_HEADER_BACKGROUND_COLOR.green + "," + DiffSummaryDialog.TABLE_HEADER_BACKGROUND_COLOR.blue + ")";
  String tableHeaderForegroundColor = "rgb(" + DiffSummaryDialog.TABLE_HEADER_FOREGROUND_COLOR.red + "," + DiffSummaryDialog.TABLE_HEADER_FOREGROUND_COLOR.green + "," + DiffSummaryDialog.TABLE_HEADER_FOREGROUND_COLOR.blue + ")";
  String htmlStyle = StringUtil.replace( DiffSummaryDialog.Z_HTML_STYLE, DiffSummaryDialog.TABLE_HEADER_BACKGROUND_COLOR_PLACEHOLDER, "background-color: " + tableHeaderBackgroundColor );
  htmlStyle = StringUtil.replace( htmlStyle, DiffSummaryDialog.TABLE_HEADER_FOREGROUND_COLOR_PLACEHOLDER, "color: " + tableHeaderForegroundColor );
  HTMLFormatter htmlFormatter = new HTMLFormatter();
  htmlFormatter.setStyle( htmlStyle );
  Control control = getDialogArea();
  if( control != null )
    htmlFormatter.setFont( control.getFont() );
  // The rendered page is kept in html so that the copy and save actions can reuse it without
  // rendering again.
  html = DiffSummaryDialog.toString( summary, htmlFormatter );
  browser.setText( html );
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
@Override
public
int
open()
{
  // SWT.SHEET lets platforms that support sheets attach the dialog to its parent shell.
  setShellStyle( getShellStyle() | SWT.SHEET );
  return super.open();
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
@Override
public
void
print
(
  IPrinter       printer,
  IProgressMonitor progressMonitor
)
{
  // A null print operation, possible if a subclass overrides createPrintOp, skips printing.
  HeaderFooterPrintOp printOp = createPrintOp( printer, progressMonitor );
  if( printOp != null )
    printOp.run();
}

//-------------------------------------------------------------------------------------------------------------------------------------------------
public
void
setDiffSummaryProvider
(
  IDiffSummaryProvider dsProvider
)
{
  // A provider equal to the current one changes nothing. A new one replaces the summary and
  // re-renders the browser if it already exists.
  if( !ObjectUtil.areEqual( this.dsProvider, dsProvider ) )
  {
    this.dsProvider = dsProvider;
    summary = this.dsProvider.summary();
    initialize();
  }
}

//- Constants ======================================================================================================================================

private static final int INITIAL_HEIGHT = 350;
private static final String NULL_ITEM_VALUE = "-";

/**
 * The placeholders are CSS comments, so the style stays valid even if they are not replaced.
 */
private static final String TABLE_HEADER_BACKGROUND_COLOR_PLACEHOLDER = "/* tableHeaderBackgroundColor */";
private static final String TABLE_HEADER_FOREGROUND_COLOR_PLACEHOLDER = "/* tableHeaderForegroundColor */";
private static final String TABLE_ROW_CONFLICTING_CSS_CLASS = "conflicting";
private static final String TABLE_ROW_CONFLICTING_CSS_STYLE = "tr.conflicting { font-weight:bold }";
private static final RGB TABLE_HEADER_BACKGROUND_COLOR = new RGB( 0x88, 0x88, 0x88 );
private static final RGB TABLE_HEADER_FOREGROUND_COLOR = new RGB( 0xCC, 0xCC, 0xCC );
private static final String Z_HTML_STYLE =
  "table { border-left: 1px solid #000000; border-top: 1px solid #000000 } " +
  "th, td { border-right: 1px solid #000000; border-bottom: 1px solid #000000; padding-left: 5px; padding-right: 5px } " +
  "th { " +
     DiffSummaryDialog.TABLE_HEADER_BACKGROUND_COLOR_PLACEHOLDER + "; " +
     DiffSummaryDialog.TABLE_HEADER_FOREGROUND_COLOR_PLACEHOLDER +
  " }" +
  "td.characteristicValue { text-align: right }" +
  DiffSummaryDialog.TABLE_ROW_CONFLICTING_CSS_STYLE
  ;

//- Instance Variables =============================================================================================================================

/**
 * The summary text as HTML.
 */
private String html;
/**
 * Browser that shows the rendered html. It is created in createDialogArea and is null until then.
 */
private Browser browser;
/**
 * The summary model.
 */
private IDiffSummary summary;
private IDiffSummaryProvider dsProvider;

//==================================================================================================================================================
}
