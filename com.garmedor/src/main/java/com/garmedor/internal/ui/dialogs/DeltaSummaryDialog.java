/*
 * Displays a chain of comparison summaries, linked through nextSummary, as HTML tables in an
 * embedded browser, and lets the user copy, save or print them. setDiffSummaryProvider stores the
 * provider and its first summary and calls initialize, which builds CSS from the header colours
 * and renders the chain through HTMLFormatter. createContents calls initialize again once the
 * browser exists, because initialize returns early without it. The rendered HTML is kept in the
 * html field and reused by the copy and save actions, while Printing draws each summary's
 * tableData grid straight onto printer pages. createDialogArea reads dsProvider, so a provider
 * must be set before the dialog opens.
 */
package com.garmedor.internal.ui.dialogs;

import com.garmedor.Msg;
import com.garmedor.internal.ContextId;
import com.garmedor.ui.ButtonFactory;
import com.garmedor.ui.IDeltaSummary;
import com.garmedor.ui.IDeltaSummaryItem;
import com.garmedor.ui.IDeltaSummaryProvider;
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

/**
 * Dialog which provides the comparison result summary.
 */
@SuppressWarnings("ucd")
public class DeltaSummaryDialog extends TrayDialog implements IPrintable {

    /**
     * Button id that createButtonAction maps to the clipboard copy action; it is also passed to
     * ButtonFactory.createButton when the button bar is built.
     */
    public static final int COPY_ID = 1024;
    /**
     * Height hint given to computeSize in getInitialSize; the width is computed from the content
     * instead.
     */
    private static final int INITIAL_HEIGHT = 350;
    /**
     * Written into a data cell when an item returns null for a property.
     */
    private static final String NULL_ITEM_VALUE = "-"; //$NON-NLS-1$
    public static final int SAVE_AS_ID = 2048;

    /**
     * Prints every summary in the chain as a ruled grid, using the base operation's page, text and
     * line services. Each column is as wide as its widest cell and each row as tall as its tallest
     * cell.
     */
    private class Printing extends HeaderFooterPrintOp {

        /**
         * Paddings and margin are in inches and become device pixels by multiplying by printer
         * DPI; for example, 0.1 at 600 dpi gives 60 pixels.
         */
        private static final float CELL_PADDING_X = 0.1f;
        private static final float CELL_PADDING_Y = 0.05f;
        private static final float MARGIN_HEIGHT = 0.1f;

        public Printing(IPrinter printer, IProgressMonitor pm) {
            super(printer, pm);

            // The dialog area's font is read through UiExecutor because SWT widgets may only be
            // touched on the display thread, and only its first FontData is used.
            final Control control = getDialogArea();

            if (control != null && !control.isDisposed()) {

                UiExecutor.instance().execute(new Runnable() {
                    @Override public void run() {
                        // Checked again because the runnable may run after the dialog has been
                        // disposed.
                        if (control != null && !control.isDisposed()) {
                            Font font = control.getFont();

                            if (font != null) {
                                setFontData(font.getFontData()[0]);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Supplies a new operation of this same kind, bound to the given printer and progress
         * monitor.
         */
        @Override
        protected HeaderFooterPrintOp newInstance(IPrinter printer, IProgressMonitor progressMonitor) {
            return new Printing(printer, progressMonitor);
        }

        @Override
        protected void print() {
            // The margin trims both the top and the bottom of the area; for example, at 300 dpi
            // vertical it is 30 pixels, so y grows by 30 and height shrinks by 60.
            int marginHeight = Math.round(MARGIN_HEIGHT * getPrinterDPI().y);
            Rectangle printableArea = getPrintableArea();
            printableArea.y += marginHeight;
            printableArea.height -= 2 * marginHeight;

            int y = printableArea.y;
            IDeltaSummary summary = DeltaSummaryDialog.this.summary;

            // Tables follow one another, each starting one margin gap below the previous table's
            // last row, on the same page if room remains.
            while (summary != null) {
                y = print(printableArea, summary, y);

                // Integer.MIN_VALUE is the signal that startPage refused a page, and it ends the
                // whole job rather than just this table.
                if (y == Integer.MIN_VALUE) {
                    return;
                }

                y += marginHeight;
                summary = summary.nextSummary();
            }
        }

        /**
         * Works in two passes: the first measures every cell to find row heights and column
         * widths, and the second draws the rows. Empty tableData yields no rows and returns y
         * unchanged. The column count comes from the first row, and every row is read up to that
         * length.
         */
        private int print(Rectangle printableArea, IDeltaSummary summary, int y) {
            String[][] tableData = summary.tableData();
            int rowCount = tableData.length;
            int columnCount = (rowCount > 0) ? tableData[0].length : 0;
            Point dpi = getPrinterDPI();
            int[] rowHeights = new int[rowCount];
            int[] columnWidths = new int[columnCount];
            int cellPaddingX = Math.round(CELL_PADDING_X * dpi.x);
            int cellPaddingY = Math.round(CELL_PADDING_Y * dpi.y);

            for (int rowIx = 0; rowIx < rowCount; rowIx++) {

                for (int columnIx = 0; columnIx < columnCount; columnIx++) {
                    // Padding is added on both sides; for example, text 200 pixels wide with 30
                    // pixels of padding makes the cell 260 wide.
                    Point textExtent = textExtent(tableData[rowIx][columnIx]);
                    textExtent.x += 2 * cellPaddingX;
                    textExtent.y += 2 * cellPaddingY;

                    if (rowHeights[rowIx] < textExtent.y) {
                        rowHeights[rowIx] = textExtent.y;
                    }

                    if (columnWidths[columnIx] < textExtent.x) {
                        columnWidths[columnIx] = textExtent.x;
                    }
                }
            }

            // Stops at the sentinel and returns it, so the caller's loop stops as well.
            for (int rowIx = 0; rowIx < rowCount; rowIx++) {
                y = print(printableArea, rowIx, tableData[rowIx], y, columnWidths, rowHeights[rowIx],
                   new Point(cellPaddingX, cellPaddingY));

                if (y == Integer.MIN_VALUE) {
                    break;
                }
            }

            return y;
        }

        /**
         * Draws one row at y and returns the y where the next row starts. If the row would pass
         * the bottom of the area, the page is ended and the row moves to the top. startPage is
         * called only when y sits at the top of the area, which holds for the job's very first row
         * and after every break.
         */
        private int print(Rectangle printableArea, int rowIndex, String[] rowData, int y,
                int[] columnWidths, int rowHeight, Point cellPadding) {
            if (y + rowHeight > printableArea.y + printableArea.height) {
                endPage();
                y = printableArea.y;
            }

            // Returning the sentinel here lets both calling loops give up without drawing anything
            // more.
            if (y == printableArea.y && !startPage()) {
                return Integer.MIN_VALUE;
            }

            int columnCount = columnWidths.length;
            Device device = getPrinterDevice();

            // Header cells get the background colour. A Color holds a device resource, so each one
            // is created against the printer device and disposed straight after use.
            if (rowIndex == 0) { // fill the header row background
                int x = printableArea.x;

                for (int columnIx = 0; columnIx < columnCount; columnIx++) {
                    int columnWidth = columnWidths[columnIx];
                    Color bg = new Color(device, TABLE_HEADER_BACKGROUND_COLOR);
                    fillRectangle(x, y, columnWidth, rowHeight, bg);
                    bg.dispose();
                    x += columnWidth;
                }
            }

            int x = printableArea.x;

            for (int columnIx = 0; columnIx < columnCount; columnIx++) {
                int columnWidth = columnWidths[columnIx];
                Color fg = null;

                // Only the header row gets the light foreground colour; other rows pass null to
                // drawText.
                if (rowIndex == 0) {
                    fg = new Color(device, TABLE_HEADER_FOREGROUND_COLOR);
                }

                drawText(rowData[columnIx], x + cellPadding.x, y + cellPadding.y,
                   columnWidth - 2 * cellPadding.x, rowHeight - 2 * cellPadding.y, fg);

                if (fg != null) {
                    fg.dispose();
                }

                // Only the header row draws the top edge and only the first column draws the left
                // edge, while every cell draws its own right and bottom edges, so shared borders
                // are drawn once.
                if (rowIndex == 0) {
                    drawLine(x, y, x + columnWidth, y);
                }

                if (columnIx == 0) {
                    drawLine(x, y, x, y + rowHeight);
                }

                drawLine(x + columnWidth, y, x + columnWidth, y + rowHeight);
                drawLine(x, y + rowHeight, x + columnWidth, y + rowHeight);
                x += columnWidth;
            }

            return y + rowHeight;
        }
    }

    /**
     * Turns the summary into delimited text: every data and header cell is followed by the
     * separator, and every row ends with a line ending. For example, with a tab, the cells "a" and
     * "1" become "a\t1\t" and then a line ending. Descriptions are dropped because getParagraph is
     * inherited and returns an empty string.
     */
    private static class CSVFormatter extends Formatter {
        private final String separator;
        public CSVFormatter(char separator) { this.separator = Character.toString(separator); }
        @Override public String getTableDataEnd() { return separator; }
        @Override public String getTableHeaderEnd() { return getTableDataEnd(); }
        @Override public String getTableRowEnd() { return Const.LINE_ENDING; }
    }

    /**
     * Defines the markup that toSubstring puts around each part of a table. This base version
     * produces plain text: every part is empty except a plain space for a blank cell and a line
     * ending after each table.
     */
    private static class Formatter {

        public Formatter() {
        }

        public String getFooter() { return ""; }
        public String getHeader() { return ""; }
        public String getNonBreakingSpace() { return " "; }
        public String getParagraph(String text) { return ""; }
        public String getTableDataEnd() { return ""; }
        public String getTableDataStart() { return ""; }
        public String getTableEnd() { return Const.LINE_ENDING; }
        public String getTableHeaderEnd() { return ""; }
        public String getTableHeaderStart(int colspan, int rowspan) { return ""; }
        public String getTableRowEnd() { return ""; }
        public String getTableRowStart(String cssClass) { return ""; }
        public String getTableStart() { return ""; }
    }

    /**
     * Produces a full HTML page. The font and style are optional and must be set before getHeader
     * is called.
     */
    private static class HTMLFormatter extends Formatter {
        private Font font;
        private String style;

        public HTMLFormatter() {
        }

        @Override
        public String getFooter() { return "</body></html>"; } //$NON-NLS-1$

        @Override
        public String getHeader() {
            StringBuffer header = new StringBuffer();
            header.append("<html><head>"); //$NON-NLS-1$

            // Uses the first FontData's name and height, with px on macOS and pt elsewhere; for
            // example, height 9 gives "font-size: 9pt".
            if (font != null) {
                FontData fontData = font.getFontData()[0];
                header.append("<style> body,table { font-family: \""); //$NON-NLS-1$
                header.append(fontData.getName());
                header.append("\"; font-size: "); //$NON-NLS-1$
                header.append(fontData.getHeight());
                header.append(OS.OSX ? "px" : "pt"); //$NON-NLS-1$ //$NON-NLS-2$
                header.append("; } </style>"); //$NON-NLS-1$
            }

            // The caller's CSS goes in its own style element after the font rule.
            if (style != null) {
                header.append("<style>"); //$NON-NLS-1$
                header.append(style);
                header.append("</style>"); //$NON-NLS-1$
            }

            header.append("</head><body>"); //$NON-NLS-1$
            return header.toString();
        }

        @Override
        public String getNonBreakingSpace() { return "&nbsp;"; } //$NON-NLS-1$

        @Override
        public String getParagraph(String text) { return "<p>" + text + "</p>"; } //$NON-NLS-1$ //$NON-NLS-2$

        @Override
        public String getTableDataEnd() { return "</td>"; } //$NON-NLS-1$

        @Override
        public String getTableDataStart() { return "<td>"; } //$NON-NLS-1$

        @Override
        public String getTableEnd() { return "</table><br/>"; } //$NON-NLS-1$

        @Override
        public String getTableHeaderEnd() { return "</th>"; } //$NON-NLS-1$

        /**
         * A span attribute is written only when it is greater than one; for example, (3, 1) gives
         * <th colspan="3">.
         */
        @Override
        public String getTableHeaderStart(int colspan, int rowspan) {
            String th = "<th"; //$NON-NLS-1$

            if (colspan > 1) {
                th += " colspan=\"" + colspan + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            if (rowspan > 1) {
                th += " rowspan=\"" + rowspan + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            return th + ">"; //$NON-NLS-1$
        }

        @Override
        public String getTableRowEnd() { return "</tr>"; } //$NON-NLS-1$

        /**
         * A null class gives a bare <tr>.
         */
        @Override
        public String getTableRowStart(String cssClass) {
            String tr = "<tr"; //$NON-NLS-1$

            if (cssClass != null) {
                tr += " class=\"" + cssClass + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            return tr + ">"; //$NON-NLS-1$
        }

        @Override
        public String getTableStart() { return "<table border=\"0\" cellspacing=\"0\" width=\"100%\">"; } //$NON-NLS-1$

        public void setFont(Font font) {
            this.font = font;
        }

        public void setStyle(String style) {
            this.style = style;
        }
    }

    /**
     * The header colours serve twice: the printer turns them into Color objects, and initialize
     * writes them into the CSS in place of the placeholders.
     */
    private static final RGB TABLE_HEADER_BACKGROUND_COLOR = new RGB(136, 136, 136);
    /**
     * The placeholders are CSS comments, so the style rule stays valid even if one is not
     * replaced.
     */
    private static final String TABLE_HEADER_BACKGROUND_COLOR_PLACEHOLDER = "/* tableHeaderBackgroundColor */"; //$NON-NLS-1$
    private static final RGB TABLE_HEADER_FOREGROUND_COLOR = new RGB(204, 204, 204);
    private static final String TABLE_HEADER_FOREGROUND_COLOR_PLACEHOLDER = "/* tableHeaderForegroundColor */"; //$NON-NLS-1$
    private static final String TABLE_ROW_CONFLICTING_CSS_CLASS = "conflicting"; //$NON-NLS-1$
    /**
     * Rows whose property equals the conflicting label get this class and are shown in bold.
     */
    private static final String TABLE_ROW_CONFLICTING_CSS_STYLE = "tr." + TABLE_ROW_CONFLICTING_CSS_CLASS + " { font-weight:bold }"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    // @formatter:off
    private static final String Z_HTML_STYLE =
    "table {" //$NON-NLS-1$
    +   " border-left: 1px solid #000000;" //$NON-NLS-1$
    +   " border-top: 1px solid #000000" //$NON-NLS-1$
    + " }" //$NON-NLS-1$
    + " th, td {" //$NON-NLS-1$
    +   " border-right: 1px solid #000000;" //$NON-NLS-1$
    +   " border-bottom: 1px solid #000000;" //$NON-NLS-1$
    +   " padding-left: 5px;" //$NON-NLS-1$
    +   " padding-right: 5px" //$NON-NLS-1$
    + " }" //$NON-NLS-1$
    + " th {" //$NON-NLS-1$
    +   " " + TABLE_HEADER_BACKGROUND_COLOR_PLACEHOLDER + ";" //$NON-NLS-1$ //$NON-NLS-2$
    +   " " + TABLE_HEADER_FOREGROUND_COLOR_PLACEHOLDER + "" //$NON-NLS-1$ //$NON-NLS-2$
    + " }" //$NON-NLS-1$
    + "td.characteristicValue { text-align: right }" //$NON-NLS-1$
    + TABLE_ROW_CONFLICTING_CSS_STYLE;
    // @formatter:on
    private static List<List<IDeltaSummaryItem>> collectItemsInLevels(IDeltaSummary summary) {

        // Groups the items into levels, breadth first. Level 0 holds the summary's own items, and
        // each further level holds the children of the previous level's items, in order, until a
        // level has no children. For example, A with children a1 and a2, plus B with child b1,
        // gives [[A, B], [a1, a2, b1]]. A summary with no items yields an empty list.
        List<List<IDeltaSummaryItem>> levels = new ArrayList<List<IDeltaSummaryItem>>();
        List<IDeltaSummaryItem> items = summary.getItems();

        if (!items.isEmpty()) {

            // The items are copied into a new list so that later levels never alias the summary's
            // own list.
            List<IDeltaSummaryItem> level = new ArrayList<IDeltaSummaryItem>();

            for (IDeltaSummaryItem item : items) {
                level.add(item);
            }

            levels.add(level);

            int levelCount;

            do {
                levelCount = levels.size();
                expandLastLevel(levels);
                int newLevelCount = levels.size();

                if (newLevelCount == levelCount) {
                    break;
                }

            } while (true);

        }

        return levels;
    }

    /**
     * Appends the concatenated children of the last level, but only when there are any. That case
     * is what ends the loop in collectItemsInLevels. Childless items in a middle level add nothing
     * below them.
     */
    private static void expandLastLevel(List<List<IDeltaSummaryItem>> levels) {

        List<IDeltaSummaryItem> lastLevel = levels.get(levels.size() - 1);
        List<IDeltaSummaryItem> newLastLevel = new ArrayList<IDeltaSummaryItem>();

        for (IDeltaSummaryItem item : lastLevel) {

            for (IDeltaSummaryItem subItem : item.items()) {
                newLastLevel.add(subItem);
            }
        }

        if (newLastLevel.size() > 0) {
            levels.add(newLastLevel);
        }
    }

    /**
     * Writes the formatter's header, then one table for each summary in the chain, then the
     * footer.
     */
    private static String toString(IDeltaSummary summary, Formatter formatter) {
        StringBuffer str = new StringBuffer();
        str.append(formatter.getHeader());

        while (summary != null) {
            toSubstring(summary, formatter, str);
            summary = summary.nextSummary();
        }

        str.append(formatter.getFooter());
        return str.toString();
    }

    /**
     * Appends one summary as a table: one header row per level, then one data row per property. A
     * summary with no items adds nothing, not even its description. Upper header cells span
     * itemCount columns, so they line up with the value columns only if each item's itemCount
     * equals its number of last-level cells. For example, two levels give "<th
     * rowspan=2>name</th><th colspan=2>A</th><th>B</th>" and then a1, a2, b1.
     */
    private static void toSubstring(IDeltaSummary summary, Formatter formatter, StringBuffer str) {

        List<List<IDeltaSummaryItem>> levels = collectItemsInLevels(summary);
        int levelCount = levels.size();

        if (levelCount == 0) {
            return;
        }

        String description = summary.description();

        if (!StringUtil.isEmpty(description)) {
            str.append(formatter.getParagraph(description));
        }

        str.append(formatter.getTableStart());
        // These strings do not change while a table is written, so each is fetched once.
        String nonBreakingSpace = formatter.getNonBreakingSpace();
        String tableRowEnd = formatter.getTableRowEnd();
        String tableHeaderEnd = formatter.getTableHeaderEnd();
        String tableDataStart = formatter.getTableDataStart();
        String tableDataEnd = formatter.getTableDataEnd();

        // headers
        for (int levelIx = 0; levelIx < levelCount; levelIx++) {

            String levelRowStart = formatter.getTableRowStart(null);
            str.append(levelRowStart);

            // The summary-name cell opens only the first header row and spans every level row, so
            // it heads the property-name column.
            if (levelIx == 0) {
                str.append(formatter.getTableHeaderStart(1, levelCount));
                String summaryName = summary.getName();

                if (summaryName == null) {
                    // Falls back to a localized label when the summary has no name.
                    summaryName = UIMsg.CompareSummaryDlg_name;
                }

                str.append(summaryName);
                str.append(tableHeaderEnd);
            }

            List<IDeltaSummaryItem> items = levels.get(levelIx);

            for (IDeltaSummaryItem item : items) {

                String name = item.getName();

                if (name == null) {
                    name = nonBreakingSpace;
                }

                // The plain-text formatters ignore the span, so there every header is a single
                // cell.
                str.append(formatter.getTableHeaderStart(item.itemCount(), 1));
                str.append(name);
                str.append(tableHeaderEnd);
            }

            str.append(tableRowEnd);
        }

        // rows
        String[] props = summary.properties();

        // Values come only from the deepest level, and each of its items forms one value column.
        List<IDeltaSummaryItem> items = levels.get(levelCount - 1);
        // Compares each property with the localized conflicting label; equals on a null property
        // simply gives false.
        String CONFLICTING = Msg.DeltaKind_conflicting;

        for (String prop : props) {
            String cssClass = CONFLICTING.equals(prop) ? TABLE_ROW_CONFLICTING_CSS_CLASS : null;
            str.append(formatter.getTableRowStart(cssClass));
            str.append(tableDataStart);
            // Each row starts with the property name, or a blank cell when the name is null.
            str.append(prop != null ? prop : nonBreakingSpace);
            str.append(tableDataEnd);

            for (IDeltaSummaryItem item : items) {
                Object value = item.getValue(prop);
                str.append(tableDataStart);
                // A non-null value is appended through its string form.
                str.append(value != null ? value : NULL_ITEM_VALUE);
                str.append(tableDataEnd);
            }

            str.append(tableRowEnd);
        }

        str.append(formatter.getTableEnd());
    }

    /**
     * html is the last page rendered by initialize and is reused by copy and save; summary is the
     * head of the chain that gets rendered and printed.
     */
    private Browser browser;
    private String html;
    private IDeltaSummary summary;
    private IDeltaSummaryProvider dsProvider;

    /**
     * Constructor
     * @param parent the parent
     */
    public DeltaSummaryDialog(Shell parent) {
        super(parent);
    }

    /**
     * Attaches the dialog's help context to the shell.
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);

        UiUtil.setHelpContextId(newShell, ContextId.COMPARISON_SUMMARY_DIALOG);
    }

    /**
     * Creates an <code>IAction</code> object for the corresponding button identifier.
     *
     * @see Dialog#createButton(Composite, int, String, boolean)
     * @param id the button indentifier
     * @return the action
     */
    protected IAction createButtonAction(final int id) {

        // Returns an action for COPY_ID and SAVE_AS_ID and null for any other id. The button
        // listener treats null as no action.
        switch (id) {

            case COPY_ID: {

                return new Action() {

                    @Override
                    public void run() {
                        // Puts two flavours on the clipboard: tab-separated text built fresh from
                        // summary, and the cached HTML. The Clipboard holds a native resource, so
                        // it is disposed in finally even if setContents throws.
                        Clipboard clipboard = new Clipboard(UiUtil.display());

                        try {

                            clipboard.setContents(new Object[] { DeltaSummaryDialog.toString(summary, new CSVFormatter('\t')), html },
                               new Transfer[] { TextTransfer.getInstance(), HTMLTransfer.getInstance() });

                        } finally {
                            clipboard.dispose();
                        }
                    }
                };
            }

            case SAVE_AS_ID: {

                return new Action() {

                    @Override
                    public void run() {
                        // Asks for a target file, with an HTML filter and a default name, and
                        // writes the cached HTML there. open returns null when the user cancels,
                        // which skips the write.
                        FileDialog dialog = new OSFileDialog(getShell(), SWT.SAVE);

                        dialog.setFilterExtensions(new String[] { "*.html", Msg.Common_allFiles_extension }); //$NON-NLS-1$
                        dialog.setFilterNames(new String[] { UIMsg.CompareSummaryDlg_htmlFiles_name, Msg.Common_allFiles_name });
                        dialog.setFileName(UIMsg.CompareSummaryDlg_fileName);
                        String filePath = dialog.open();

                        if (filePath != null) {

                            try {
                                // FileWriter encodes with the platform's default charset, and the
                                // writer is closed in finally even when the write fails.
                                OutputStreamWriter outputStreamWriter = new FileWriter(filePath);

                                try {
                                    outputStreamWriter.write(html);
                                } finally {
                                    outputStreamWriter.close();
                                }

                            } catch (IOException x) {
                                // Any I/O error is shown in an error dialog with the exception's
                                // message.
                                MessageDialog.openError(getShell(), null, x.getMessage());
                            }
                        }
                    };
                };
            }

            default: {
                return null;
            }
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // Each button is made by a ButtonFactory whose actions come from createButtonAction. One
        // shared listener looks up the clicked button's action and runs it only if it exists and
        // is enabled.
        parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final ButtonFactory buttonFactory = new ButtonFactory() {

            @Override
            protected IAction createButtonAction(int id) {
                return DeltaSummaryDialog.this.createButtonAction(id);
            }
        };

        Listener buttonSelectionListener = new Listener() {

            @Override
            public void handleEvent(Event event) {
                IAction action = buttonFactory.getButtonAction((Button) event.widget);

                if (action != null && action.isEnabled()) {
                    action.run();
                }
            }
        };

        Button btnCopy = buttonFactory.createButton(parent, COPY_ID, Msg.Common_copy, false);
        btnCopy.addListener(SWT.Selection, buttonSelectionListener);

        // page setup button
        Button btnPageSetup = buttonFactory.createButton(parent, 2, Msg.Common_pageSetup + "...", false); //$NON-NLS-1$
        btnPageSetup.addListener(SWT.Selection, buttonSelectionListener);

        // print button
        Button btnPrint = buttonFactory.createButton(parent, 4, Msg.Common_print, false);
        btnPrint.addListener(SWT.Selection, buttonSelectionListener);

        Button btnSaveAs = buttonFactory.createButton(parent, SAVE_AS_ID, Msg.Common_saveAs, false);
        btnSaveAs.addListener(SWT.Selection, buttonSelectionListener);

        // spacer
        Label lblSpacer = new Label(parent, SWT.NONE);
        // The spacer fills the spare width, which pushes the OK button to the far right.
        lblSpacer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // add 1 col to the parent's layout
        GridLayout parentLayout = (GridLayout) parent.getLayout();
        // The spacer label is made directly rather than through a button helper, so its column is
        // added to the button bar's layout here.
        parentLayout.numColumns++;
        // The columns must be free to differ in width, or the spacer could not take up the extra
        // space.
        parentLayout.makeColumnsEqualWidth = false;

        // OK is the default button and closes the dialog through the standard dialog handling.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Control createContents(Composite parent) {
        // initialize runs only after super.createContents, because the browser and the dialog font
        // are created inside it.
        Control contents = super.createContents(parent);
        initialize();

        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        final Composite dlgArea = (Composite) super.createDialogArea(parent);
        // The browser fills the dialog area and grows with it when the shell is resized.
        browser = new Browser(dlgArea, SWT.BORDER);
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // dsProvider must already be set here, since its summary supplies the window title.
        getShell().setText(dsProvider.summary().title());
        applyDialogFont(dlgArea);

        return dlgArea;
    }

    /**
     * Creates the print operation.
     *
     * @param printer the printer
     * @param pm the monitor
     * @return the print operation
     */
    protected HeaderFooterPrintOp createPrintOp(IPrinter printer, IProgressMonitor pm) {
        return new Printing(printer, pm);
    }

    @Override
    protected Point getInitialSize() {

        // The height is fixed at INITIAL_HEIGHT and the width comes from content plus 20 pixels;
        // on GTK, 60 pixels more are added to the height.
        Point shellSize = getShell().computeSize(SWT.DEFAULT, INITIAL_HEIGHT, true);
        shellSize.x += 20;

        if (OS.GTK) {
            shellSize.y += 60;
        }

        return shellSize;
    }

    @Override
    protected int getShellStyle() {
        // Adds resizing to the inherited shell style.
        return super.getShellStyle() | SWT.RESIZE;
    }

    private void initialize() {

        // When initialize is called from setDiffSummaryProvider before the widgets exist, it
        // returns here, and the call from createContents renders the page later.
        if (browser == null || browser.isDisposed()) {
            return;
        }

        // For example, RGB(136, 136, 136) becomes "rgb(136,136,136)", so the placeholder becomes
        // "background-color: rgb(136,136,136)".
        String tableHeaderBackgroundColor = "rgb(" + TABLE_HEADER_BACKGROUND_COLOR.red + ","
            + TABLE_HEADER_BACKGROUND_COLOR.green + "," + TABLE_HEADER_BACKGROUND_COLOR.blue + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        String tableHeaderForegroundColor = "rgb(" + TABLE_HEADER_FOREGROUND_COLOR.red + ","
            + TABLE_HEADER_FOREGROUND_COLOR.green + "," + TABLE_HEADER_FOREGROUND_COLOR.blue + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

        String htmlStyle = StringUtil.replace(Z_HTML_STYLE, TABLE_HEADER_BACKGROUND_COLOR_PLACEHOLDER, "background-color: " //$NON-NLS-1$
            + tableHeaderBackgroundColor);
        htmlStyle = StringUtil.replace(htmlStyle, TABLE_HEADER_FOREGROUND_COLOR_PLACEHOLDER, "color: " + tableHeaderForegroundColor); //$NON-NLS-1$
        HTMLFormatter htmlFormatter = new HTMLFormatter();
        htmlFormatter.setStyle(htmlStyle);
        // The dialog area carries the dialog font set by applyDialogFont, and that font goes into
        // the HTML header.
        Control control = getDialogArea();

        if (control != null) {
            htmlFormatter.setFont(control.getFont());
        }

        // The result is stored so the copy and save actions reuse exactly what the browser shows.
        html = toString(summary, htmlFormatter);
        browser.setText(html);
    }

    @Override
    public int open() {
        // Adds the sheet style each time open is called, then opens as usual.
        setShellStyle(getShellStyle() | SWT.SHEET);

        return super.open();
    }

    @Override
    public void print(IPrinter printer, IProgressMonitor pm) {
        // createPrintOp is protected so subclasses can supply another operation, and a null result
        // prints nothing.
        HeaderFooterPrintOp printOp = createPrintOp(printer, pm);

        if (printOp != null) {
            printOp.run();
        }
    }

    /**
     * Sets the diff summary provider.
     * @param dsProvider the diff summary provider
     */
    public void setDiffSummaryProvider(IDeltaSummaryProvider dsProvider) {

        // Acts only when the provider differs from the current one, so setting the same provider
        // again neither refreshes summary nor re-renders. A new provider is used at once, so it
        // must not be null.
        if (!ObjectUtil.areEqual(this.dsProvider, dsProvider)) {
            this.dsProvider = dsProvider;
            this.summary = this.dsProvider.summary();
            initialize();
        }
    }
}
