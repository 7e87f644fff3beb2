/*
 * Displays print output as an on-screen preview, one page at a time, inside a scrollable
 * composite. Drawing code uses the IPrinter calls in order: startJob clears earlier pages, each
 * startPage/endPage pair records one page through a deferred-drawing GC, and endJob lays the
 * control out. These calls go through uiPrinter, which wraps the recorder from createPrinter in a
 * UIPrinterAdapter unless it is null or the control itself. The shown page, the recorded pages and
 * the scroll bars share pageIndex; a change of it resets the vertical bar and notifies registered
 * listeners.
 */
package com.garmedor.ui.printing;

import com.garmedor.internal.ui.printing.IDeferredDrawable;
import com.garmedor.internal.ui.printing.PreviewPrinterGC;
import com.garmedor.internal.ui.printing.PreviewPrinterLayout;
import com.garmedor.internal.ui.printing.PreviewPrinterPage;
import com.garmedor.internal.ui.printing.UIPrinterAdapter;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.PreviewPrinterDevice;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public class PreviewPrinter extends Composite implements IPrinter {

    /**
     * Event codes passed to firePreviewPrinterEvent to choose which listener method runs.
     */
    private static final int PAGE_ENDED = 1;
    private static final int PAGE_INDEX_CHANGED = 2;
    /**
     * Pixel thickness of the two shadow labels drawn along the right and bottom edges of the page.
     */
    private static final int SHADOW_WIDTH = 2;

    private PreviewPrinterDevice device;
    private final int marginWidth, marginHeight;
    /**
     * -1 means no page is shown; getPageIndex moves it into range lazily once pages exist.
     */
    private int pageIndex = -1;
    private int pageCount;
    private int listenerCount;
    private PreviewPrinterPage page;
    /**
     * Recorded pages in print order; only the first pageCount slots are used, and the array
     * doubles when full.
     */
    private IDeferredDrawable[] pages = new IDeferredDrawable[16];
    private Control shadowBottomControl;
    private Control shadowRightControl;
    private PageSetup pageSetup;
    
    /**
     * Created on the first add, with listenerCount slots in use.
     */
    private Object[] listeners;

    private final IPrinter uiPrinter;

    /**
     * Starts at 1 and stays positive, since setZoomFactor rejects any other value.
     */
    private float zoomFactor = 1f;

    public PreviewPrinter(Composite parent, int style) {
        this(parent, style, new PageSetup(false));
    }

    public PreviewPrinter(Composite parent, int style, PageSetup pageSetup) {
        super(parent, style | SWT.H_SCROLL | SWT.V_SCROLL);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        // The device describes the page from the page setup's printer data and orientation; its
        // bounds size each recorded page and the shown image.
        device = new PreviewPrinterDevice(this, pageSetup.getPrinterData(), 
                pageSetup.getOrientation());
        this.pageSetup = pageSetup;
        createControls();
        Display display = getDisplay();
        // The gap kept around the page is 0.35 cm converted to pixels, e.g. at 96 DPI 0.35 * 96 /
        // 2.54 ≈ 13.2, rounded to 13.
        marginWidth = Math.round(0.35f * display.getDPI().x / 2.54f);
        marginHeight = Math.round(0.35f * display.getDPI().y / 2.54f);
        setLayout(new PreviewPrinterLayout());
        hookScrollBarSelection();
        addListener(SWT.MouseWheel, new Listener() {
            public void handleEvent(Event event) {
                handleMouseWheel(event);
            }
        });
        
        IPrinter p;
        // A subclass may override createPrinter; only a null result or this control itself is used
        // unwrapped, and any other printer goes through a UIPrinterAdapter on this display.
        if ((p = createPrinter()) == null || p == this) {
            uiPrinter = p;
        } else {
            uiPrinter = new UIPrinterAdapter(getDisplay(), p);
        }
    }

    public void addPreviewPrinterListener(IPreviewPrinterListener listener) {
        // Null and listeners already registered (by equals) are ignored, so each listener is
        // notified at most once per event.
        if (listener == null) return;
        for (int i = 0; i < listenerCount; i++) {
            if (listener.equals(listeners[i])) return;
        }
        if (listeners == null) {
            listeners = new Object[16];
        } else {
            // When full, capacity doubles: 16, 32, 64 and so on.
            if (listeners.length == listenerCount) {
                Object[] newListeners = new Object[2 * listeners.length];
                System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
                listeners = newListeners;
            }
        }
        listeners[listenerCount++] = listener;
    }

    private void createControls() {
        Color shadowColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
        shadowRightControl = new Label(this, SWT.NONE);
        shadowRightControl.setBackground(shadowColor);
        shadowRightControl.setVisible(false);
        shadowBottomControl = new Label(this, SWT.NONE);
        shadowBottomControl.setBackground(shadowColor);
        shadowBottomControl.setVisible(false);
        // Overriding setVisible keeps both shadow labels shown or hidden together with the page.
        page = new PreviewPrinterPage(this, SWT.NONE) {
            @Override
            public void setVisible(boolean visible) {
                super.setVisible(visible);
                shadowRightControl.setVisible(visible);
                shadowBottomControl.setVisible(visible);
            }
        };
        page.setVisible(false);
        page.addControlListener(new ControlListener() {
            // A move is handled like a resize so the shadows follow the page while it scrolls.
            public void controlMoved(ControlEvent event) {
                controlResized(event);
            }
            public void controlResized(ControlEvent event) {
                Rectangle bounds = page.getBounds();
                // The right shadow sits just past the page's right edge and the bottom shadow just
                // below it, each offset by SHADOW_WIDTH; e.g. a page at (13, 13) sized 200x300
                // gives the right shadow (213, 15, 2, 300) and the bottom shadow (15, 313, 200,
                // 2).
                shadowRightControl.setBounds(bounds.x + bounds.width, bounds.y + SHADOW_WIDTH, 
                        SHADOW_WIDTH, bounds.height);
                shadowBottomControl.setBounds(bounds.x + SHADOW_WIDTH, bounds.y + bounds.height, 
                        bounds.width, SHADOW_WIDTH);
            }
        });
        // Only the page takes part in keyboard traversal.
        setTabList(new Control[] {page});
    }

    /**
     * Builds the recorder that stores pages in this control; a subclass may return another
     * printer, which the constructor then wraps.
     */
    protected IPrinter createPrinter() {
        return new IPrinter() {
            private PreviewPrinterGC gc;

            public void dispose() {
                // Routed to internalDispose so the widget is disposed without re-entering this
                // class's dispose, which delegates back here.
                internalDispose();
            }
            public void endJob() {
                layout();
            }
            public void endPage() {
                // Without an open page there is nothing to collect, and no event fires.
                if (gc == null) return;
                // The drawable is taken before the GC is disposed; a null drawable adds no page,
                // but PAGE_ENDED still fires.
                IDeferredDrawable image = gc.getDeferredDrawable();
                gc.dispose();
                gc = null;
                if (image != null) {
                    if (pages.length == pageCount) {
                        IDeferredDrawable[] newPages = new IDeferredDrawable[2 * pages.length];
                        System.arraycopy(pages, 0, newPages, 0, pages.length);
                        pages = newPages;
                    }
                    pages[pageCount++] = image;
                }
                firePreviewPrinterEvent(PAGE_ENDED);
            }
            
            public Device getDevice() {
                return device;
            }
            public Rectangle getDeviceBounds() {
                return device.getBounds();
            }
            public Rectangle getDeviceClientArea() {
                return device.getClientArea();
            }
            public Point getDeviceDPI() {
                return device.getDPI();
            }
            public PageSetup getPageSetup() {
                return pageSetup;
            }
            public boolean startJob(String jobName) {
                // Slots from the previous job are cleared and the index reset to -1 before the new
                // job draws.
                int oldPageCount = pageCount;
                pageCount = 0;
                setPageIndex(-1);
                for (int i = oldPageCount - 1; i >= 0; i--) {
                    pages[i] = null;
                }
                return true;
            }
            public IPrinterGC startPage() {
                // Only one page can be open at a time; a second startPage before endPage returns
                // null.
                if (gc != null) return null;
                Rectangle bounds = device.getBounds();
                // The GC is sized to the full device bounds, so each page records at device
                // resolution.
                gc = new PreviewPrinterGC(getDisplay(), bounds.width, bounds.height);
                return gc;
            }
        };
    }
    
    public void dispose() {
        // Goes through uiPrinter; for the built-in recorder this ends in internalDispose.
        uiPrinter.dispose();
    }
    
    public void endJob() {
        uiPrinter.endJob();
    }
    
    public void endPage() {
        uiPrinter.endPage();
    }

    private void firePreviewPrinterEvent(final int type) {
        // A one-element array lets the single runnable read the current listener on each loop
        // pass.
        final IPreviewPrinterListener[] runnableListeners = new IPreviewPrinterListener[1];
        ISafeRunnable runnable = new ISafeRunnable() {
            // Exceptions thrown by a listener end up here and are ignored, so the remaining
            // listeners are still called.
            public void handleException(Throwable e) {
            }
            public void run() throws Exception {
                switch (type) {
                case PAGE_ENDED:
                    runnableListeners[0].pageEnded(PreviewPrinter.this);
                    break;
                case PAGE_INDEX_CHANGED:
                    runnableListeners[0].pageIndexChanged(PreviewPrinter.this);
                    break;
                }
            }
        };
        for (int i = 0; i < listenerCount; i++) {
            Object listener = listeners[i];
            if (listener instanceof IPreviewPrinterListener) {
                runnableListeners[0] = (IPreviewPrinterListener) listener;
                try {
                    runnable.run();
                } catch (Exception e) {
                    runnable.handleException(e);
                }
            }
        }
    }

    public Device getDevice() {
        return uiPrinter.getDevice();
    }

    public Rectangle getDeviceBounds() {
        return uiPrinter.getDeviceBounds();
    }
    
    public Rectangle getDeviceClientArea() {
        return uiPrinter.getDeviceClientArea();
    }
    
    public Point getDeviceDPI() {
        return uiPrinter.getDeviceDPI();
    }

    public final int getMarginHeight() {
        return marginHeight;
    }

    public final int getMarginWidth() {
        return marginWidth;
    }

    public Control getPage() {
      return page;
    }
    
    public int getPageCount() {
        return pageCount;
    }

    public int getPageIndex() {
        // Reading the index also corrects it: with pages, an out-of-range value becomes 0; with
        // none, it becomes -1. Both go through setPageIndex and so fire PAGE_INDEX_CHANGED.
        int count = getPageCount();
        if (count > 0) {
            if (pageIndex < 0 || pageIndex >= count) {
                setPageIndex(0);
            }
        } else {
            setPageIndex(-1);
        }
        return pageIndex;
    }

    public PageSetup getPageSetup() {
        return uiPrinter.getPageSetup();
    }
    
    public float getZoomFactor() {
        return zoomFactor;
    }
    
    public void gotoNextPage() {
        if (!hasNextPage()) return;
        setPageIndex(getPageIndex() + 1);
    }

    public void gotoPreviousPage() {
        gotoPreviousPage(false);
    }

    /**
     * With end true the previous page opens scrolled to its bottom, which the mouse wheel uses
     * when scrolling up past the top.
     */
    private void gotoPreviousPage(boolean end) {
        if (!hasPreviousPage()) return;
        setPageIndex(getPageIndex() - 1, end);
    }
    
    protected void handleMouseWheel(Event event) {
        ScrollBar verticalBar = getVerticalBar();
        int selection = verticalBar.getSelection();
        // A positive count scrolls up: at the top of the bar it moves to the previous page shown
        // at its end, otherwise it steps up one increment; zero or negative counts do the mirror
        // steps downward, moving to the next page once the thumb reaches the maximum.
        if (event.count > 0) {
            if (selection <= verticalBar.getMinimum()) {
                gotoPreviousPage(true);
            } else {
                verticalBar.setSelection(selection - verticalBar.getIncrement());
                // Setting the selection does not move the page by itself; the notify makes the
                // hookScrollBarSelection listener reposition it.
                verticalBar.notifyListeners(SWT.Selection, null);
            }
        } else {
            if (verticalBar.getMaximum() <= selection + verticalBar.getThumb()) {
                gotoNextPage();
            } else {
                verticalBar.setSelection(selection + verticalBar.getIncrement());
                verticalBar.notifyListeners(SWT.Selection, null);
            }
        }
        // Cancels the default wheel scrolling so only the handling above applies.
        event.doit = false;
    }
    
    public boolean hasNextPage() {
        int pageCount = getPageCount();
        int pageIndex = getPageIndex();
        // Example: 3 pages at index 2 give false, since the last index is 2.
        return pageCount > 0 && pageIndex < pageCount - 1;
    }

    public boolean hasPreviousPage() {
        int pageCount = getPageCount();
        int pageIndex = getPageIndex();
        return pageCount > 0 && pageIndex > 0;
    }

    private void hookScrollBarSelection() {
        // Synchronize scrolling with the page position.
        Listener selectionListener = new Listener() {
            public void handleEvent(Event event) {
                // The page is offset by the margin minus the selection, e.g. a horizontal
                // selection of 100 with a 13-pixel margin puts the page at x = -87.
                if (getPageIndex() > -1) {
                    ScrollBar scrollBar = (ScrollBar) event.widget;
                    Point location = page.getLocation();
                    int selection = scrollBar.getSelection();
                    // One listener serves both bars, so the bar's style tells which axis this
                    // event belongs to.
                    int direction = scrollBar.getStyle() & SWT.HORIZONTAL;
                    if (direction == SWT.HORIZONTAL) {
                        page.setLocation(-selection + marginWidth, location.y);
                    } else {
                        page.setLocation(location.x, -selection + marginHeight);
                    }
                }
            }
        };
        ScrollBar horizontalBar = getHorizontalBar();
        if (horizontalBar != null) {
            horizontalBar.addListener(SWT.Selection, selectionListener);
        }
        ScrollBar verticalBar = getVerticalBar();
        if (verticalBar != null) {
            verticalBar.addListener(SWT.Selection, selectionListener);
        }
    }

    protected void internalDispose() {
        // Calls Composite.dispose directly, because dispose in this class delegates to uiPrinter.
        super.dispose();
    }
    
    public void removePreviewPrinterListener(IPreviewPrinterListener listener) {
        if (listener == null) return;
        if (listeners == null) return;
        for (int i = 0; i < listenerCount; i++) {
            if (listener.equals(listeners[i])) {
                // Later entries shift down by one to keep the used slots contiguous, and the freed
                // last slot is nulled.
                System.arraycopy(listeners, i + 1, listeners, i, listenerCount - i - 1);
                listeners[--listenerCount] = null;
                return;
            }
        }
    }

    public void setPageIndex(int pageIndex) {
        setPageIndex(pageIndex, false);
    }
        
    private void setPageIndex(int pageIndex, boolean end) {
        // Repeating the current index does nothing and fires no event.
        if (this.pageIndex == pageIndex) return;
        this.pageIndex = pageIndex;
        // Read through getPageIndex so an out-of-range request is replaced by 0 or -1, which
        // re-enters this method with the corrected value.
        int index = getPageIndex();
        
        if (index >= 0 && index < pageCount) {
            Rectangle bounds = device.getBounds();
            // The stored drawable is passed with the current device bounds as its size.
            page.setImage(pages[index], bounds.width, bounds.height);
        } else {
            page.setImage(null);
        }
        layout();
        ScrollBar verticalBar = getVerticalBar();
        // A new page starts at the top of the vertical bar, or at the bottom when end is true, and
        // the notify moves the page to match.
        verticalBar.setSelection(end ? verticalBar.getMaximum() : verticalBar.getMinimum());
        verticalBar.notifyListeners(SWT.Selection, null);
        
        firePreviewPrinterEvent(PAGE_INDEX_CHANGED);
    }
    
    public void setPageSetup(PageSetup pageSetup) {
        // Later pages and page displays use the new device; pages already recorded are kept.
        device = new PreviewPrinterDevice(this, pageSetup.getPrinterData(), 
                pageSetup.getOrientation());
        this.pageSetup = pageSetup;
    }
    
    public void setZoomFactor(float zoomFactor) {
        // Written as a negated test so NaN is rejected along with zero and negative values.
        if (!(zoomFactor > 0)) return;
        this.zoomFactor = zoomFactor;
        // The value is stored even after disposal, but layout is only requested on a live widget.
        if (isDisposed()) return;
        this.layout();
    }
    
    public boolean startJob(String jobName) {
        return uiPrinter.startJob(jobName);
    }
    
    public IPrinterGC startPage() {
        return uiPrinter.startPage();
    }

    public void zoomToFit() {
        float factor = 1f;
        // The usable area is the client area minus the margin on each side, e.g. 800 wide with
        // 13-pixel margins leaves 774.
        Rectangle clientArea = getClientArea();
        clientArea.x += marginWidth;
        clientArea.y += marginHeight;
        clientArea.width -= 2 * marginWidth;
        clientArea.height -= 2 * marginHeight;
        Rectangle bounds = device.getBounds();
        // The smaller of the width and height ratios wins so the whole page fits; e.g. 774/2550 ≈
        // 0.30 against 574/3300 ≈ 0.17 gives 0.17. A zero-sized side leaves its ratio out, and a
        // non-positive result is dropped by setZoomFactor.
        if (bounds.width > 0) {
            factor = (float) clientArea.width / bounds.width;
        }
        if (bounds.height > 0) {
            factor = Math.min(factor, (float) clientArea.height /bounds.height);
        }
        setZoomFactor(factor);
    }
}
