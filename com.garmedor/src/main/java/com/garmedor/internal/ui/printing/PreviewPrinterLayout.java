/*
 * Lays out the page control of a PreviewPrinterComposite. The page is sized to the device bounds
 * scaled by the zoom factor, centered within the client area minus margins and scroll bars, and
 * shifted by the scroll positions. Both scroll bars stay visible, and their ranges track the
 * zoomed page size. The composite's page count and page index decide whether the page is shown at
 * all.
 */
package com.garmedor.internal.ui.printing;

import com.garmedor.ui.printing.PreviewPrinterComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ScrollBar;

public class PreviewPrinterLayout extends Layout
{
    // Constants

    private static final int DEFAULT_HEIGHT = 64;
    private static final int DEFAULT_WIDTH = 64;
    private static final int MOUSE_WHEEL_PAGE_STEPS = 7;

    // 'Methods'

    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache)
    {
        // The cast means this layout is only valid on a PreviewPrinterComposite.
        final PreviewPrinterComposite previewPrinter = (PreviewPrinterComposite)composite;
        final Control page = previewPrinter.getPage();
        if (page == null)
        {
            // SWT.DEFAULT means no size hint, so the 64-pixel default is used instead.
            final int w = wHint != SWT.DEFAULT ? wHint : DEFAULT_WIDTH;
            final int h = hHint != SWT.DEFAULT ? hHint : DEFAULT_HEIGHT;
            return new Point(w, h);
        }
        final Point size = page.computeSize(wHint, hHint, flushCache);
        if (size != null)
        {
            // The margin is added on both sides, so a 500-pixel page with a margin width of 10
            // reports 520.
            size.x += 2 * previewPrinter.getMarginWidth();
            size.y += 2 * previewPrinter.getMarginHeight();
        }
        return size;
    }

    @Override
    protected void layout(final Composite composite, final boolean flushCache)
    {
        final PreviewPrinterComposite cmpPreview = (PreviewPrinterComposite)composite;
        final int pageCount = cmpPreview.getPageCount();

        final Rectangle bounds;
        // With no pages the rectangle stays empty, so the scroll ranges collapse to zero.
        if (pageCount > 0)
        {
            bounds = cmpPreview.getDeviceBounds();
            final float zoomFactor = cmpPreview.getZoomFactor();
            // The float product is truncated back to int, so a width of 1000 at zoom 0.75 becomes
            // 750.
            bounds.width *= zoomFactor;
            bounds.height *= zoomFactor;
        }
        else
        {
            bounds = new Rectangle(0, 0, 0, 0);
        }

        final Rectangle clientRect = composite.getBounds();
        final int marginWidth = cmpPreview.getMarginWidth(), marginHeight = cmpPreview.getMarginHeight();
        clientRect.x += marginWidth;
        clientRect.y += marginHeight;
        // Margins are removed from both sides, leaving only the area available to the page.
        clientRect.width -= 2 * marginWidth;
        clientRect.height -= 2 * marginHeight;

        // The scroll-bars are always shown.
        final boolean needsHScrollBar = true, needsVScrollBar = true;
        final ScrollBar hScrollBar = composite.getHorizontalBar();
        final ScrollBar vScrollBar = composite.getVerticalBar();
        if (hScrollBar != null)
        {
            hScrollBar.setVisible(needsHScrollBar);
            if (needsHScrollBar)
            {
                // The vertical bar's width is taken from the visible width, so the thumb matches
                // what is actually on screen.
                if (needsVScrollBar && vScrollBar != null)
                    clientRect.width -= vScrollBar.getSize().x;
                hScrollBar.setMaximum(bounds.width);
                hScrollBar.setThumb(clientRect.width);
            }
        }
        if (vScrollBar != null)
        {
            vScrollBar.setVisible(needsVScrollBar);
            if (needsVScrollBar)
            {
                if (needsHScrollBar && hScrollBar != null)
                    clientRect.height -= hScrollBar.getSize().y;
                vScrollBar.setMaximum(bounds.height);
                vScrollBar.setThumb(clientRect.height);
                // The step is one seventh of the range, so a range of 0 to 1400 scrolls by 200.
                vScrollBar.setIncrement((vScrollBar.getMaximum() - vScrollBar.getMinimum()) / MOUSE_WHEEL_PAGE_STEPS);
            }
        }

        // Get some space around the page when it is smaller than the visible screen area, and position the page so it is in
        // the centre of the visible area. This space will be filled by the background of the composite.

        bounds.x = (clientRect.width - bounds.width) / 2;
        if (bounds.x < 0)
            bounds.x = 0;
        bounds.x += marginWidth;
        if (needsHScrollBar && hScrollBar != null)
            bounds.x -= hScrollBar.getSelection();

        // The same centering and clamping as horizontally, applied to the height and the vertical
        // scroll position.
        bounds.y = (clientRect.height - bounds.height) / 2;
        if (bounds.y < 0)
            bounds.y = 0;
        bounds.y += marginHeight;
        if (needsVScrollBar && vScrollBar != null)
            bounds.y -= vScrollBar.getSelection();

        final int pageIx = cmpPreview.getPageIndex();
        final Control page = cmpPreview.getPage();
        // An index outside 0 to pageCount - 1 means no page is selected, so the page is hidden.
        if (pageIx >= 0 && pageIx < pageCount)
            page.setBounds(bounds);
        else if (page != null)
            // No page selected.
            page.setVisible(false);
    }
}
