/*
 * Drives a page-by-page print job for subclasses and frames each page with a left, center and
 * right header and footer taken from the printer's page setup. Tags in that text are replaced by
 * values given to setTagValue. run calls doRun, which starts the job, can first count pages by
 * running a fresh instance from newInstance against a NullPrinter, and then calls the subclass's
 * print. Subclasses bracket every page with startPage and endPage, and endPage draws the header
 * and footer before ending the page. The drawing helpers share one IPrinterGC and build
 * TextLayouts that may be owned by a cache until dispose.
 */
package com.garmedor.ui.printing;

import com.garmedor.PrefKey;
import com.garmedor.Role;
import com.garmedor.internal.ui.printing.NullPrinter;
import com.garmedor.ui.UIMessages;
import com.norvabex.StringHelper;
import com.norvabex.io.FileHelper;
import com.norvabex.util.OSHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

/**
 * Base print operation that draws page headers and footers and replaces
 * tags in their text.
 */
public abstract class HeaderFooterPrintOperation implements Runnable {

    protected static final int CANNOT_START_PAGE = Integer.MIN_VALUE;

    public static final String DATE_TIME_TAG = "<DateTime/>";
    public static final String[] FILE_TAGS = {"<AncestorFile/>", "<FirstFile/>", "<SecondFile/>"};
    public static final String PAGE_COUNT_TAG = "<PageCount/>";
    public static final String PAGE_NUMBER_TAG = "<PageNumber/>";
    public static final String[] PATH_TAGS = {"<AncestorPath/>", "<FirstPath/>", "<SecondPath/>"};
    /**
     * replaceTags walks this array from its end, so the page count, page number and date are
     * replaced before the paths and file names.
     */
    public static final String[] TAGS = {
        FILE_TAGS[Role.FIRST.index()],
        FILE_TAGS[Role.SECOND.index()],
        FILE_TAGS[Role.ANCESTOR.index()],
        PATH_TAGS[Role.FIRST.index()],
        PATH_TAGS[Role.SECOND.index()],
        PATH_TAGS[Role.ANCESTOR.index()],
        DATE_TIME_TAG,
        PAGE_NUMBER_TAG,
        PAGE_COUNT_TAG};

    /**
     * The dry-run instance made in countPages clears this so that its layout cache and font
     * outlive run and can be handed back to the caller.
     */
    private boolean disposeOnRun = true;
    private HeaderFooterInfo footerInfo;
    private HeaderFooterInfo headerInfo;
    private int pageNumber;
    private Rectangle printableArea;
    /**
     * Set on the dry-run instance so that it does not start a page count of its own.
     */
    private boolean skipPageCount = false;
    private final Map tagValues = new HashMap();
    private final IPrinter printer;
    private final boolean noOutput;
    private Device device;
    private IPrinterGC gc;
    private Point printerDPI;
    /**
     * font is what new layouts use. createdFont is the font this operation made in setFontData and
     * must free, and countPagesFont is the dry run's font, kept alive for its cached layouts.
     */
    private Font font;
    private Font createdFont;
    private Font countPagesFont;
    /**
     * This is only filled in by countPages on macOS; when it is null, each layout is built for one
     * use and disposed right away.
     */
    private TextLayoutCache layoutCache;

    protected final IProgressMonitor progressMonitor;

    protected HeaderFooterPrintOperation(IPrinter printer, IProgressMonitor progressMonitor) {
        this.printer = printer;
        // A null monitor is replaced so that later progress calls need no null checks.
        this.progressMonitor = progressMonitor != null ? progressMonitor : new NullProgressMonitor();
        // An operation built on a NullPrinter only counts pages and never draws.
        noOutput = this.printer instanceof NullPrinter;
    }

    private int countPages() {
        // The page count comes from a full dry run on a NullPrinter wrapping this one, which is
        // disposed afterwards whatever happens.
        IPrinter printer = new NullPrinter(this.printer);
        try {
            // The wrapper drops beginTask, done, setTaskName and subTask from the dry run but
            // passes other calls through, so its per-page worked(1) and cancel checks reach the
            // real monitor.
            HeaderFooterPrintOperation operation = newInstance(printer, new ProgressMonitorWrapper(progressMonitor) {
                public void beginTask(String startMsg, int row) {}
                public void done() {}
                public void setTaskName(String taskName) {}
                public void subTask(String subTaskName) {}
            });
            // A null instance, such as the one MergeViewerPrintOperation returns, means no count,
            // and 0 is used.
            if (operation == null) {
                return 0;
            }
            operation.skipPageCount = true;
            // On macOS the dry run fills a cache that is then handed to this operation, so the
            // real pass reuses layouts already measured for the same text, width and alignment.
            if (OSHelper.IS_MACOSX) {
                operation.layoutCache = new TextLayoutCache();
            }
            operation.disposeOnRun = false;
            operation.run();
            this.layoutCache = operation.layoutCache;
            // The dry run's font is still used by the cached layouts, so it is freed with them.
            this.countPagesFont = operation.createdFont;
            // After the run this holds the number of pages that startPage opened.
            return operation.pageNumber;
        } finally {
            printer.dispose();
        }
    }

    protected TextLayout createTextLayout(String text, int width) {
        return createTextLayout(text, width, SWT.LEFT);
    }

    /**
     * A cached layout is returned shared, so callers must release it through disposeTextLayout.
     * The cache key ignores the font, so a cached layout keeps the font it was created with.
     */
    protected TextLayout createTextLayout(String text, int width, int alignment) {
        if (layoutCache != null) {
            TextLayout layout = layoutCache.get(text, width, alignment);
            if (layout != null) {
                return layout;
            }
        }
        TextLayout layout = new TextLayout(device);
        layout.setAlignment(alignment);
        layout.setFont(font);
        layout.setText(text);
        // -1 passes through to setWidth as no wrapping, while 0 leaves the layout's width unset.
        if (width != 0) {
            layout.setWidth(width);
        }
        if (layoutCache != null) {
            // Once added, the layout belongs to the cache and is freed only in dispose.
            layoutCache.add(text, width, alignment, layout);
        }
        return layout;
    }

    protected void dispose() {
        if (layoutCache != null) {
            // Cached layouts are freed before the fonts they may use.
            layoutCache.dispose();
        }
        if (createdFont != null) {
            createdFont.dispose();
            createdFont = null;
        }
        if (countPagesFont != null) {
            countPagesFont.dispose();
            countPagesFont = null;
        }
    }

    protected void disposeTextLayout(TextLayout layout) {
        // Layouts not owned by the cache are freed at once, while cached ones live until dispose.
        if (layoutCache == null
                || !layoutCache.contains(layout)) {
            layout.dispose();
        }
    }

    protected void doRun() {
        // The dry run starts its job with an empty name. If the job does not start, nothing is
        // printed, but run still calls done and dispose.
        if (!printer.startJob(noOutput ? "" : getJobName())) {
            return;
        }
        setTagValue(DATE_TIME_TAG, new Date());
        int pageCount = 0;
        if (!skipPageCount) {
            progressMonitor.beginTask(UIMessages.HeaderFooterPrintOperation_calculatingPageCount,
                    IProgressMonitor.UNKNOWN);
            pageCount = countPages();
            // If counting was canceled the count tag stays unset, so it is replaced by nothing,
            // and print is skipped as well.
            if (!progressMonitor.isCanceled()) {
                setTagValue(PAGE_COUNT_TAG, pageCount);
            }
        }
        // Page numbers start again from 1 for the real pass; startPage increments this field
        // before a page is used.
        pageNumber = 0;
        if (!progressMonitor.isCanceled()) {
            // The total is the page count, which the one worked(1) per endPage reaches on the last
            // page.
            progressMonitor.beginTask(UIMessages.HeaderFooterPrintOperation_printing, pageCount);
            print();
        }
        // This closes the page the subclass left open, and it does nothing if none is open.
        endPage();
        printer.endJob();
    }

    protected void drawImage(Image image, int x, int y, int width, int height) {
        // Every draw helper returns here on a NullPrinter, so the dry run only measures.
        if (noOutput) return;
        gc.drawImage(image, x, y, width, height);
    }

    protected void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(x1, y1, x2, y2, gc.getForeground());
    }

    protected void drawLine(int x1, int y1, int x2, int y2, Color color) {
        if (noOutput) return;
        // A null color draws nothing, and the previous foreground is restored even if drawing
        // throws.
        if (color != null) {
            Color oldColor = gc.getForeground();
            try {
                gc.setForeground(color);
                gc.drawLine(x1, y1, x2, y2);
            } finally {
                gc.setForeground(oldColor);
            }
        }
    }

    protected void drawRectangle(int x, int y, int width, int height, Color color, int lineWidth) {
        if (noOutput) return;
        if (color != null) {
            Color oldColor = gc.getForeground();
            try {
                gc.setForeground(color);
                gc.drawRectangle(x, y, width, height);
            } finally {
                gc.setForeground(oldColor);
            }
        }
    }

    protected void drawText(String text, int x, int y, int width) {
        drawText(text, x, y, width, -1);
    }

    /**
     * A width or height of -1 means unlimited: no wrapping, or no clipping.
     */
    protected void drawText(String text, int x, int y, int width, int height) {
        drawText(text, x, y, width, height, SWT.LEFT);
    }

    protected void drawText(String text, int x, int y, int width, int height, Color color) {
        drawText(text, x, y, width, height, SWT.LEFT, color);
    }

    protected void drawText(String text, int x, int y, int width, int height, int alignment) {
        drawText(text, x, y, width, height, alignment, null);
    }

    protected void drawText(String text, int x, int y, int width, int height, int alignment, Color color) {
        if (noOutput) return;
        if (StringHelper.isEmpty(text)) return;
        // Text wraps only when a width is given without a height. When both are given, the text is
        // left unwrapped and clipped to the box instead; for example, width 200 and height -1
        // wraps at 200, while 200 by 40 clips.
        TextLayout layout = createTextLayout(
                text, width == -1 || height != -1 ? -1 : width, alignment);
        Rectangle clip = null;
        Color oldColor = null;
        try {
            if (width != -1 && height != -1) {
                // The previous clip, the previous foreground and the layout are all put back or
                // released in finally.
                clip = gc.getClipping();
                gc.setClipping(x, y, width, height);
            }
            if (color != null) {
                oldColor = gc.getForeground();
                gc.setForeground(color);
            }
            gc.drawText(layout, x, y);
        } finally {
            if (clip != null) {
                gc.setClipping(clip.x, clip.y, clip.width, clip.height);
            }
            if (oldColor != null) {
                gc.setForeground(oldColor);
            }
            disposeTextLayout(layout);
        }
    }

    protected void endPage() {
        // The method only acts while a page is open, so extra calls are harmless. The header and
        // footer are drawn last so they sit over the page content, and clearing gc lets startPage
        // open the next page.
        if (gc != null) {
            if (!noOutput) {
                printHeader();
                printFooter();
            }
            printer.endPage();
            progressMonitor.worked(1);
            gc = null;
        }
    }

    private String replaceTags(String str) {
        if (str == null) return str;
        // The page number comes from the field, not the tag map, so it shows the page being drawn.
        // For example, "Page <PageNumber/> of <PageCount/>" on page 2 of 5 becomes "Page 2 of 5".
        str = StringHelper.replace(str, PAGE_NUMBER_TAG, Integer.toString(pageNumber));
        for (int i = TAGS.length - 1; i >= 0; i--) {
            String tag = TAGS[i];
            Object value = getTagValue(tag);
            // A tag with no value is removed, and any other value goes through toString and
            // getSafeString.
            if (value == null) {
                value = "";
            } else {
                value = StringHelper.getSafeString(value.toString());
            }
            str = StringHelper.replace(str, tag, value.toString());
        }
        return str;
    }

    protected void fillRectangle(int x, int y, int width, int height, Color color) {
        // A null color fills nothing, and the previous background is restored afterwards.
        if (color != null) {
            Color oldColor = gc.getBackground();
            try {
                gc.setBackground(color);
                gc.fillRectangle(x, y, width, height);
            } finally {
                gc.setBackground(oldColor);
            }
        }
    }

    protected Font getFont() {
        return font;
    }

    private String getFooterText(PrefKey key) {
        String footerText = getFooter(key);
        if (StringHelper.isEmpty(footerText)) {
            return footerText;
        }
        // Non-empty footer text is made to start with a line break so its text sits one line below
        // the separator; for example, "Page 1" becomes "\nPage 1".
        if (footerText.startsWith("\r") || footerText.startsWith("\n")) {
            return replaceTags(footerText);
        }
        StringBuilder newFooterText = new StringBuilder();
        newFooterText.append('\n');
        newFooterText.append(footerText);
        return replaceTags(newFooterText.toString());
    }

    protected int getFooterHeight() {
        // This call is made for its side effect, which sets footerInfo on first use.
        getPrintableArea();
        return footerInfo.height;
    }

    private String getFooter(PrefKey key) {
        PageSetup pageSetup = printer.getPageSetup();
        return pageSetup == null ? null : pageSetup.getFooter(key);
    }

    private String getHeaderText(PrefKey key) {
        String headerText = getHeader(key);
        if (StringHelper.isEmpty(headerText)) {
            return headerText;
        }
        // Header text gets a trailing line break so a blank line separates it from the line under
        // it.
        if (headerText.endsWith("\r") || headerText.endsWith("\n")) {
            return replaceTags(headerText);
        }
        return replaceTags(String.valueOf(headerText) + '\n');
    }

    private String getHeader(PrefKey key) {
        PageSetup pageSetup = printer.getPageSetup();
        return pageSetup != null ? pageSetup.getHeader(key) : null;
    }

    protected String getJobName() {
        StringBuffer jobName = new StringBuffer();
        // The file names of every role but the ancestor that have a file tag set are joined with
        // '-' in Role order. The result is empty when neither tag is set.
        for (Role role : Role.values()) {
            if (role == Role.ANCESTOR) {
                continue;
            }
            Object fileValue = getTagValue(FILE_TAGS[role.index()]);
            if (fileValue != null) {
                if (jobName.length() > 0) {
                    jobName.append('-');
                }
                jobName.append(FileHelper.getFileName(fileValue.toString(), false));
            }
        }
        return jobName.toString();
    }

    protected Rectangle getPrintableArea() {
        // The area is measured only once, with the font and tag values current at that time, so
        // setFontData after the first call does not re-measure.
        if (printableArea == null) {
            printableArea = PrinterHelper.getPrintableArea(printer);
            headerInfo = new HeaderFooterInfo(this, printableArea.width,
                    getHeaderText(PrefKey.P_HEADER_LEFT), getHeaderText(PrefKey.P_HEADER_CENTER),
                    getHeaderText(PrefKey.P_HEADER_RIGHT));
            footerInfo = new HeaderFooterInfo(this, printableArea.width,
                 getFooterText(PrefKey.P_FOOTER_LEFT), getFooterText(PrefKey.P_FOOTER_CENTER),
                 getFooterText(PrefKey.P_FOOTER_RIGHT));
            int headerHeight = headerInfo.height;
            int footerHeight = footerInfo.height;
            // Each of the header and footer gets a 6-unit gap. For example, y 100 and height 1000
            // with a header of 40 and a footer of 30 give y 146 and height 918.
            printableArea.y += headerHeight + 6;
            printableArea.height -= headerHeight + footerHeight + 12;
        }
        // A copy is returned so callers cannot change the cached area.
        return new Rectangle(printableArea.x, printableArea.y, printableArea.width, printableArea.height);
    }

    protected Device getPrinterDevice() {
        if (device == null) {
            device = printer.getDevice();
        }
        return device;
    }

    protected Point getPrinterDPI() {
        if (printerDPI == null) {
            printerDPI = printer.getDeviceDPI();
        }
        return printerDPI;
    }

    public Object getTagValue(String key) {
        return tagValues.get(key);
    }

    protected String getVisibleContent(String text, int width, int height) {
        StringBuffer visibleText = new StringBuffer();
        TextLayout layout = createTextLayout(text, width);
        try {
            // getLineOffsets has one more entry than there are lines. Whole lines are kept while
            // their total height fits; with 20-unit lines and height 50, two lines are kept and
            // the third, reaching 60, is dropped.
            int[] offsets = layout.getLineOffsets();
            int sum = 0;
            for (int i = 0; i < offsets.length - 1; i++) {
                sum += layout.getLineBounds(i).height;
                if (sum > height) break;
                visibleText.append(text.substring(offsets[i], offsets[i + 1]));
            }
            return visibleText.toString();
        } finally {
            disposeTextLayout(layout);
        }
    }

    /**
     * This must return a separate operation for the same job that prints on the given printer, or
     * null to skip the page count.
     */
    protected abstract HeaderFooterPrintOperation newInstance(IPrinter printer, IProgressMonitor progressMonitor);

    protected abstract void print();

    protected void printFooter() {
        Rectangle printableArea = getPrintableArea();
        int x = printableArea.x;
        // The footer text starts 6 below the area's bottom edge, and its separator line is drawn
        // at 3, midway through the gap.
        int y = printableArea.y + printableArea.height + 3;
        y += 3;
        drawText(getFooterText(PrefKey.P_FOOTER_LEFT), x, y, footerInfo.leftWidth, -1, SWT.LEFT);
        x += footerInfo.leftWidth;
        drawText(getFooterText(PrefKey.P_FOOTER_CENTER), x, y, footerInfo.centerWidth, -1, SWT.CENTER);
        x += footerInfo.centerWidth;
        drawText(getFooterText(PrefKey.P_FOOTER_RIGHT), x, y, footerInfo.rightWidth, -1, SWT.RIGHT);
        y -= 3;
        drawLine(printableArea.x, y, printableArea.x + printableArea.width, y);
    }

    protected void printHeader() {
        Rectangle printableArea = getPrintableArea();
        int x = printableArea.x;
        // The header text starts at its height plus 6 above the area, and its line is drawn 3
        // above the area.
        int y = printableArea.y - headerInfo.height - 6;
        drawText(getHeaderText(PrefKey.P_HEADER_LEFT), x, y, headerInfo.leftWidth, -1, SWT.LEFT);
        x += headerInfo.leftWidth;
        drawText(getHeaderText(PrefKey.P_HEADER_CENTER), x, y, headerInfo.centerWidth, -1, SWT.CENTER);
        x += headerInfo.centerWidth;
        drawText(getHeaderText(PrefKey.P_HEADER_RIGHT), x, y, headerInfo.rightWidth, -1, SWT.RIGHT);
        y = printableArea.y - 3;
        drawLine(printableArea.x, y, printableArea.x + printableArea.width, y);
    }

    public final void run() {
        try {
            doRun();
        } finally {
            progressMonitor.done();
            // The dry run keeps its resources so that countPages can take them over.
            if (disposeOnRun) {
                dispose();
            }
        }
    }

    protected void setFont(Font font) {
        this.font = font;
    }

    public void setFontData(FontData fontData) {
        Font oldFont = createdFont;
        // The old font is freed only after the new one is in place.
        createdFont = new Font(getPrinterDevice(), fontData);
        setFont(createdFont);
        if (oldFont != null) {
            oldFont.dispose();
        }
    }

    public void setTagValue(String key, Object value) {
        tagValues.put(key, value);
    }

    protected boolean startPage() {
        // Pages must alternate strictly with endPage. If the printer gives no GC, false is
        // returned and the page number is unchanged.
        if (gc != null) {
            throw new IllegalStateException("startPage() called without a previous call to endPage()");
        }
        gc = printer.startPage();
        if (gc != null) {
            pageNumber++;
        } else {
            return false;
        }
        return true;
    }

    protected Point textExtent(String text) {
        return textExtent(text, -1);
    }

    protected Point textExtent(String text, int width) {
        return textExtent(text, width, SWT.LEFT);
    }

    protected Point textExtent(String text, int width, int alignment) {
        Point pt = new Point(0, 0);
        // Empty or null text measures (0,0) without building a layout.
        if (StringHelper.isEmpty(text)) {
            return pt;
        }
        TextLayout layout = createTextLayout(text, width, alignment);
        try {
            Rectangle bounds = layout.getBounds();
            pt = new Point(bounds.width, bounds.height);
        } finally {
            disposeTextLayout(layout);
        }
        return pt;
    }

    protected Point toPrinter(Point dpi, int x, int y) {
        Point printerDPI = getPrinterDPI();
        if (printerDPI.x != dpi.x && x != 0) {
            if (dpi.x == 0) throw new IllegalArgumentException("dpi");
            // Coordinates are scaled from the given DPI to the printer's DPI, rounding up. For
            // example, x 10 at 96 DPI on a 600 DPI printer becomes ceil(62.5) = 63. A zero
            // coordinate or a matching DPI is left as is.
            x = (int) Math.ceil((double) (x * printerDPI.x) / dpi.x);
        }
        if (printerDPI.y != dpi.y && y != 0) {
            if (dpi.y == 0) throw new IllegalArgumentException("dpi");
            y = (int) Math.ceil((double) (y * printerDPI.y) / dpi.y);
        }
        return new Point(x, y);
    }

    /**
     * The center text gets its unwrapped width capped at the full width, and the left and right
     * share the rest, with any odd unit going right. For example, width 1000 and center 301 give
     * left 349 and right 350. The height is the tallest of the three texts wrapped at their
     * widths.
     */
    static class HeaderFooterInfo {
        public final int centerWidth;
        public final int leftWidth;
        public final int rightWidth;
        public final int height;
        final HeaderFooterPrintOperation owner;

        public HeaderFooterInfo(HeaderFooterPrintOperation owner, int width, String leftText, String centerText, String rightText) {
            this.owner = owner;
            centerWidth = Math.min(owner.textExtent(centerText, -1, SWT.CENTER).x, width);
            leftWidth = (width - centerWidth) / 2;
            rightWidth = width - leftWidth - centerWidth;
            height = Math.max(
                    Math.max(
                            owner.textExtent(leftText, leftWidth, SWT.LEFT).y,
                            owner.textExtent(centerText, centerWidth, SWT.CENTER).y),
                            owner.textExtent(rightText, rightWidth, SWT.RIGHT).y);
        }
    }

    /**
     * Layouts are kept in an append-only array that doubles from 64 slots and has no eviction.
     * Each search starts at the last hit and wraps around, which makes repeated lookups of the
     * same or the next entry quick.
     */
    static class TextLayoutCache {
        static class TextLayoutCacheEntry {
            public final TextLayout layout;
            public final String text;
            public final int width;
            public final int alignment;

            public TextLayoutCacheEntry(String text, int width, int alignment, TextLayout layout) {
                this.text = text;
                this.width = width;
                this.alignment = alignment;
                this.layout = layout;
            }

            public void dispose() {
                layout.dispose();
            }
        }

        private TextLayoutCacheEntry[] entries = new TextLayoutCacheEntry[64];
        private int size = 0;
        private int lastIndex = -1;

        public void add(String text, int width, int alignment, TextLayout layout) {
            if (entries.length == size) {
                TextLayoutCacheEntry[] newArray = new TextLayoutCacheEntry[2 * entries.length];
                System.arraycopy(entries, 0, newArray, 0, entries.length);
                entries = newArray;
            }
            lastIndex = size;
            entries[size++] = new TextLayoutCacheEntry(text, width, alignment, layout);
        }

        public boolean contains(TextLayout layout) {
            // When lastIndex is not a valid slot, start is size, so the first loop is empty and
            // the second scans everything.
            int start = -1 < lastIndex && lastIndex < size ? lastIndex : size;
            for (int i = start; i < size; i++) {
                if (entries[i].layout.equals(layout)) {
                    lastIndex = i;
                    return true;
                }
            }
            for (int i = 0; i < start; i++) {
                if (entries[i].layout.equals(layout)) {
                    lastIndex = i;
                    return true;
                }
            }
            return false;
        }

        public void dispose() {
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    entries[i].dispose();
                }
                // With size back at 0, get and contains find nothing, and a stale lastIndex fails
                // the bounds check.
                size = 0;
            }
        }

        public TextLayout get(String text, int width, int alignment) {
            int start = -1 < lastIndex && lastIndex < size ? lastIndex : size;
            for (int i = start; i < size; i++) {
                TextLayoutCacheEntry entry = entries[i];
                if (entry.alignment == alignment && entry.width == width && entry.text.equals(text)) {
                    lastIndex = i;
                    return entry.layout;
                }
            }
            for (int i = 0; i < start; i++) {
                TextLayoutCacheEntry entry = entries[i];
                if (entry.alignment == alignment && entry.width == width && entry.text.equals(text)) {
                    lastIndex = i;
                    return entry.layout;
                }
            }
            return null;
        }
    }
}
