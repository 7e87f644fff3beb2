package com.garmedor.ui.printing;

import com.garmedor.App;
import com.garmedor.interfaces.IPrintBoss;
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
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Instances of this class can be used to show a preview of printed documents. An
 * instance of this class has a printer which it uses to render data, but instead of
 * printing on paper it saves the prints into an internal buffer and displays it as
 * page images. The user can page forward/backward through this buffer and can change
 * the zoomlevel to suit his/her needs.
 * <p>
 * {@link IPrinterGC} (graphical context) instances can be obtained using method
 * {@link #startPage()}. Methods on this context are used to render graphics primitives
 * (like lines, ellipses) and text. These methods are equivalent to those of the
 * {@link org.eclipse.swt.graphics.GC} class but used on different graphical target.
 * </p>
 * <p>
 * Rendering starts and ends by calling {@link #startJob(String)}, {@link #startPage()},
 * {@link #endPage()} and {@link #endJob()}.
 * </p>
 * <p>
 * Other information about how the device is scaled (for example, how many pixels there are
 * to the inch in the two primary axes), etc. can also be obtained by this class.
 * </p>
 * <p>The zoom factor for the pages can be set with method {@link #setZoomFactor float}. 
 * The margins between the page border and the preview canvas can be retrieved with 
 * {@link #getMarginWidth()} and {@link #getMarginHeight()}.</p>
 *
 * @see org.eclipse.swt.printing.Printer
 * @see org.eclipse.swt.printing.PrintDialog
 * @see org.eclipse.swt.graphics.GC
 * @see org.eclipse.swt.graphics.Device
 * @see IPrinterGC
 */
public class PreviewPrinterComposite extends Composite implements IPrinter {
    /** Default shadow width which is specified in device coordinates. */
    private static final int SHADOW_WIDTH = 2;
    /** Control showing the current page. */
    private PreviewPrinterPage page;
    /** _Device of printer.*/
    private PreviewPrinterDevice device;
    /** Number of pages in the buffer. */
    private int pageCount;
    /** Current page index, -1 if there is no page. */
    private int pageIndex = -1;
    /** _Pages for preview */
    private IDeferredDrawable[] pages = new IDeferredDrawable[16];
    /** Margins. */
    private final int marginWidth;
    private final int marginHeight;
    /** _Shadow controls. */
    private Control ctlShadowRight;
    private Control ctlShadowBottom;
    /** Event constants. */
    private static final int PAGE_ENDED = 1;
    private static final int PAGE_INDEX_CHANGED = 2;
    /** _Helper to handle listeners. */
    private int listenerCount;
    private Object[] listeners;
    /** Zoom factor of the preview. */
    private float zoomFactor = 1;
    /** _Software printer to operate on.*/
    private final IPrinter uiPrinter;

    /**
     * Constructs a new instance of this class given its parent and a style value
     * describing its behavior and appearance.
     *
     * @param parent a widget which will be the parent of the new instance (cannot be null)
     * @param style the style of widget to construct
     *
     * @see org.eclipse.swt.SWT#BORDER
     * @see org.eclipse.swt.SWT#H_SCROLL
     * @see org.eclipse.swt.SWT#V_SCROLL
     * @see Widget#getStyle()
     */
    public PreviewPrinterComposite(Composite parent, int style){
        // The single-argument page setup constructor is used; its flag meaning is not visible
        // here, so the default preview page setup comes from that call.
        this(parent, style, new PageSetup(false));
    }

    private IPrintBoss printBoss = App.instance().printBoss();

    /**
     * Constructs a new instance of this class given its parent and a style value
     * describing its behavior and appearance.
     *
     * @param parent a widget which will be the parent of the new instance (cannot be null)
     * @param style the style of widget to construct
     * @param pageSetup the paper format and page margins to use
     *
     * @see org.eclipse.swt.SWT#BORDER
     * @see org.eclipse.swt.SWT#H_SCROLL
     * @see org.eclipse.swt.SWT#V_SCROLL
     * @see Widget#getStyle()
     */
    public PreviewPrinterComposite(Composite parent, int style, PageSetup pageSetup){
        // Both scroll bars are always requested, so getVerticalBar() and getHorizontalBar() are
        // expected to be non-null later; handleMouseWheel and setPageIndex dereference the
        // vertical bar without a check.
        super(parent, style|SWT.H_SCROLL|SWT.V_SCROLL);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

    	// The device is created before createControls and the layout because the page, the shadows
    	// and later size calculations read its bounds. printBoss is an instance field initialiser,
    	// so it is already set when this line runs.
    	this.device = new PreviewPrinterDevice(this, printBoss.getPrinterData(false));
        createControls();

        // create print canvas and set size
        Display display = getDisplay();
        // Margin of 0.35 cm converted to display pixels: at 96 DPI, 0.35 * 96 / 2.54 = 13.2,
        // rounded to 13 pixels.
        marginWidth = Math.round((0.35f * display.getDPI().x / 2.54f));
        marginHeight = Math.round((0.35f * display.getDPI().y / 2.54f));
        setLayout(new PreviewPrinterLayout());

        hookScrollBarSelection();
        addListener(SWT.MouseWheel, new Listener() {
            /** @see org.eclipse.swt.widgets.Listener#handleEvent(Event) */
            public void handleEvent(Event event) {
                handleMouseWheel(event);
            }
        });

        // wrap the printer for UI use unless it is missing or this instance itself
        IPrinter printer = createPrinter();
        // Wrapping this instance would make every delegating method call itself again, so it and
        // null are kept unwrapped; a null printer makes all delegating methods throw.
        uiPrinter = (printer == null || printer == this) ? printer : new UIPrinterAdapter(getDisplay(), printer);
    }

    /**
     * Adds a IPreviewPrinterListener.
     *
     * @param listener IPreviewPrinterListener to add
     */
    public void addPreviewPrinterListener(IPreviewPrinterListener listener){
        if(listener != null){
            // get out if already added
            for(int i = 0; i < listenerCount; i++){
                // Duplicates are detected with equals, so a listener equal to one already
                // registered is silently ignored.
                if(listener.equals(listeners[i])){
                    return;
                }
            }

            if(listeners == null){
                listeners = new Object[16];
            } else if(listeners.length == listenerCount){
                // Capacity doubles when full, starting at 16, so adding stays amortised constant
                // time.
                Object[] newListeners = new Object[2 * listeners.length];
                System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
                listeners = newListeners;
            }                

            // add it
            listeners[listenerCount++] = listener;
        }
    }

    /**
     * Create controls&mdash;supporting controls for the main part of the
     * dialog: Shadows and page.
     */
    private void createControls(){
        // create shadow controls
        Color shadowBackground = getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);

        // add control for right shadow
        ctlShadowRight = new Label(this, SWT.NONE);
        ctlShadowRight.setBackground(shadowBackground);
        ctlShadowRight.setVisible(false);

        // add control for bottom shadow
        ctlShadowBottom = new Label(this, SWT.NONE);
        ctlShadowBottom.setBackground(shadowBackground);
        ctlShadowBottom.setVisible(false);

        // create the page
        page = new PreviewPrinterPage(this, SWT.NONE){
            /** @see org.eclipse.swt.widgets.Control#setVisible(boolean) */
            public void setVisible(boolean visible){
                // The shadows follow the page's visibility so they never show without a page.
                super.setVisible(visible);
                ctlShadowRight.setVisible(visible);
                ctlShadowBottom.setVisible(visible);
            }
        };
        page.setVisible(false);
        page.addControlListener(new ControlListener(){
            /** @see org.eclipse.swt.events.ControlListener#controlMoved(ControlEvent) */
            public void controlMoved(ControlEvent e){
                controlResized(e);
            }

            /** @see org.eclipse.swt.events.ControlListener#controlResized(ControlEvent) */
            public void controlResized(ControlEvent e){
                // reposition shadow controls
                Rectangle bounds = page.getBounds();
                // The right shadow is offset down by SHADOW_WIDTH and the bottom shadow right by
                // SHADOW_WIDTH, giving a drop-shadow corner; e.g. page at (10,10,100,200) gives
                // right shadow (110,12,2,200) and bottom shadow (12,210,100,2).
                ctlShadowRight.setBounds(bounds.x + bounds.width, bounds.y + SHADOW_WIDTH, SHADOW_WIDTH, bounds.height);
                ctlShadowBottom.setBounds(bounds.x + SHADOW_WIDTH, bounds.y + bounds.height, bounds.width, SHADOW_WIDTH);
            }
        });

        // only the page takes part in tab traversal
        setTabList(new Control[]{page});
    }

    /**
     * Creates an instance of {@link IPrinter}. The default printer renders
     * the pages into the buffer of this preview.
     *
     * Override to supply a different printer.
     * @return IPrinter
     */
    protected IPrinter createPrinter(){
        return new IPrinter(){
            /** Handle to a printer graphical target. */
            private PreviewPrinterGC gc;
            /** @see com.garmedor.ui.printing.IPrinter#dispose() */
            public void dispose(){
                internalDispose();
            }

            /** @see com.garmedor.ui.printing.IPrinter#endJob() */
            public void endJob(){
                /* relayout to show the updated image */
                layout();
            }

            /** @see com.garmedor.ui.printing.IPrinter#endPage() */
            public void endPage(){
                // check for page already ended
                if(gc == null) return;

                // get deferred drawable and dispose
                IDeferredDrawable page = gc.getDeferredDrawable();
                // The drawable is taken before the context is disposed; clearing gc lets the next
                // startPage begin a new page and makes a repeated endPage a no-op.
                gc.dispose();
                gc = null;

                // store page
                if(page != null){                    
                    // resize page array
                    if(pages.length == pageCount){
                        // Page storage doubles when full, like the listener array.
                        IDeferredDrawable[] newPages = new IDeferredDrawable[2 * pages.length];
                        System.arraycopy(pages, 0, newPages, 0, pages.length);
                        pages = newPages;
                    }

                    // add page 
                    pages[pageCount++] = page;
                }

                // fire event
                firePreviewPrinterEvent(PAGE_ENDED);
            }

            /** @see com.garmedor.ui.printing.IPrinter#getDevice() */
            public Device getDevice(){
                return device;
            }

            /** @see com.garmedor.ui.printing.IPrinter#getDeviceBounds() */
            public Rectangle getDeviceBounds(){
                return device.getBounds();
            }

            /** @see com.garmedor.ui.printing.IPrinter#getDeviceClientArea() */
            public Rectangle getDeviceClientArea(){
                return device.getClientArea();
            }

            /** @see com.garmedor.ui.printing.IPrinter#getDeviceDPI() */
            public Point getDeviceDPI(){
                return device.getDPI();
            }

            /** @see com.garmedor.ui.printing.IPrinter#startJob(String) */
            public boolean startJob(String jobName){
                // a new device, so that a page setup changed since the last job shows; the old one
                // is freed and leaves the owner
                device.dispose();
                device = new PreviewPrinterDevice(PreviewPrinterComposite.this, printBoss.getPrinterData(false));
                // remember number of pages
                int oldPageCount = pageCount;

                // dispose old pages
                pageCount = 0;
                // The index is reset before the slots are cleared; with pageCount already 0 the
                // page control is given a null image rather than a stale drawable.
                setPageIndex(-1);

                // clean up pages
                for(int i = oldPageCount - 1; i >= 0; i--){
                    pages[i] = null;
                }
                return true;
            }

            /** @see com.garmedor.ui.printing.IPrinter#startPage() */
            public IPrinterGC startPage(){
                // page already started?
                if(gc != null) return null;

                // create new page data
                Rectangle bounds = device.getBounds();
                // Each page is rendered at the device bounds size, i.e. printer size scaled to
                // display DPI.
                gc = new PreviewPrinterGC(getDisplay(), bounds.width, bounds.height);
                return gc;
            }
        };
    }

    /**
     * Delegates.
     * @see org.eclipse.swt.widgets.Widget#dispose()
     */
    public void dispose(){
        // Disposal goes through the printer so that the default printer can call internalDispose,
        // which reaches Composite.dispose.
        uiPrinter.dispose();
    }

    /** 
     * Delegates.
     * @see com.garmedor.ui.printing.IPrinter#endJob() .
     */
    public void endJob(){
        uiPrinter.endJob();
    }

    /** 
     * Delegates.
     * @see com.garmedor.ui.printing.IPrinter#endPage().
     */
    public void endPage(){
        uiPrinter.endPage();
    }

    /**
     * Fires the specified event notifying wether a page has ended or has been changed.
     *
     * <ul>
     * <li>{@link com.garmedor.ui.printing.PreviewPrinterComposite#PAGE_ENDED}</li>
     * <li>{@link com.garmedor.ui.printing.PreviewPrinterComposite#PAGE_INDEX_CHANGED}</li>
     * </ul>
     *
     * @param eventType event constant
     */
    private void firePreviewPrinterEvent(final int eventType){
        /* For easy implementing a safe runner, prepare storage for listeners */
        final IPreviewPrinterListener[] runnableListeners = new IPreviewPrinterListener[1];

        /* Prepare runnable to safely notify listeners */
        ISafeRunnable fireRunnable = new ISafeRunnable(){
            public void run() throws Exception {
                switch (eventType) {
                case PAGE_ENDED:
                    runnableListeners[0].pageEnded(PreviewPrinterComposite.this);
                    break;
                case PAGE_INDEX_CHANGED:
                    runnableListeners[0].pageIndexChanged(PreviewPrinterComposite.this);
                    break;
                }
            }

            // Exceptions are swallowed so that one failing listener does not stop the others from
            // being notified.
            public void handleException(Throwable t){
                // exceptions from listeners are ignored
            }
        };

        // fire to supported listeners
        for(int i = 0; i < listenerCount; i++){
            Object listener = listeners[i];
            // The array is typed Object, so entries are checked before the cast.
            if (!(listener instanceof IPreviewPrinterListener)) continue; //        CHECK FOR CORRECT TYPE
            runnableListeners[0] = (IPreviewPrinterListener) listener;

            // notify all listeners of event
            try{
                fireRunnable.run();
            } catch (Exception x){
                fireRunnable.handleException(x);
            }
        }
    }

    /**
     * Delegate.
     * @see com.garmedor.ui.printing.IPrinter#getDevice()
     */
    public Device getDevice(){
        return uiPrinter.getDevice();
    }

    /**
     * Delegate.
     * @see com.garmedor.ui.printing.IPrinter#getDeviceBounds()
     */
    public Rectangle getDeviceBounds(){
        return uiPrinter.getDeviceBounds();
    }

    /**
     * Delegate.
     * @see com.garmedor.ui.printing.IPrinter#getDeviceClientArea()
     */
    public Rectangle getDeviceClientArea(){
        return uiPrinter.getDeviceClientArea();
    }

    /**
     * Delegate.
     * @see com.garmedor.ui.printing.IPrinter#getDeviceDPI()
     */
    public Point getDeviceDPI(){
        return uiPrinter.getDeviceDPI();
    }

    /**
     * Gets the margin height.
     *
     * @return int
     */
    public final int getMarginHeight(){
        return marginHeight;
    }

    /**
     * Gets the margin width.
     *
     * @return int
     */
    public final int getMarginWidth(){
        return marginWidth;
    }

    /**
     * Gets the UI control of the page.
     *
     * @return Control
     */
    public Control getPage(){
        return page;
    }

    /**
     * Gets the number of pages currently in the buffer.
     *
     * @return int
     */
    public int getPageCount(){
        return pageCount;
    }

    /**
     * Gets the current page index. If the index is less than 0 or not less than the number of
     * previews in the buffer, it is reset to 0.
     *
     * @return int current page index, or -1 if there are no preview pages in the buffer
     */
    public int getPageIndex(){
        // Reading the index also normalises it: an out-of-range index becomes 0 when pages exist,
        // and -1 when the buffer is empty. This may fire PAGE_INDEX_CHANGED and relayout as a side
        // effect.
        int count = getPageCount();
        if(count > 0){
            if(pageIndex < 0 || pageIndex >= count){
                setPageIndex(0);
            }
        } else{
            setPageIndex(-1);
        }
        return pageIndex;
    }

    /**
     * Gets the zoom factor of preview.
     *
     * @return float
     */
    public float getZoomFactor(){
        return zoomFactor;
    }

    /** Goes to the next page. */
    public void gotoNextPage(){
        if(hasNextPage()){
            setPageIndex(getPageIndex() + 1);
        }
    }

    /** Goes to the previous page. */
    public void gotoPreviousPage(){
        gotoPreviousPage(false);
    }

    /** Goes to the previous page. */
    private void gotoPreviousPage(boolean gotoBottom){
        if(hasPreviousPage()){
            // gotoBottom puts the vertical bar at its maximum so that scrolling up past a page top
            // continues at the bottom of the previous page.
            setPageIndex(getPageIndex() - 1, gotoBottom);
        }
    }

    /** Handles mouse wheel scroll event. */
    protected void handleMouseWheel(Event event){
        ScrollBar vScrollBar = getVerticalBar();
        int selection = vScrollBar.getSelection();
        // A positive count means scrolling up; each non-page-changing step moves by one scroll bar
        // increment.
        if(event.count > 0){
            // check if at the top
            if(selection <= vScrollBar.getMinimum()){
                // scroll one page up - set scroll all the way down
                gotoPreviousPage(true);
            } else{
                // scroll bar
                vScrollBar.setSelection(selection - vScrollBar.getIncrement());
                // setSelection alone fires no Selection event, so listeners are notified
                // explicitly to move the page.
                vScrollBar.notifyListeners(SWT.Selection, null);
            }
        } else{
            // check if at the bottom
            if(vScrollBar.getMaximum() <= selection + vScrollBar.getThumb()){
                // scroll one page down?
                gotoNextPage();
            } else{
                // scroll bar
                vScrollBar.setSelection(selection + vScrollBar.getIncrement());
                vScrollBar.notifyListeners(SWT.Selection, null);
            }
        }

        // do not propagate
        event.doit = false;
    }

    /**
     * Checks for a next page in the buffer.
     *
     * @return boolean true if there is a next page in the buffer
     */
    public boolean hasNextPage(){
        int hasNext = getPageCount(), pageIndex = getPageIndex();
        if(hasNext > 0){
            if(pageIndex < hasNext - 1){
                // Yields the number of pages after the current one; only its being non-zero
                // matters.
                hasNext = --hasNext - pageIndex;
            } else hasNext = 0;
        }
        return hasNext != 0;
    }

    /**
     * Checks for a previous page in the buffer.
     *
     * @return boolean true if there is a previous page in the buffer
     */
    public boolean hasPreviousPage(){
        int hasPrevious = getPageCount(), pageIndex = getPageIndex();
        if(hasPrevious > 0){
            if(pageIndex > 0){
                // Yields a value that is never zero whenever pageIndex > 0, since pageIndex - 1 is
                // always below the page count; only non-zero matters.
                hasPrevious = --pageIndex - hasPrevious;
            } else hasPrevious = 0;
        }
        return hasPrevious != 0;
    }

    /** Hooks event for scrolling page. */
    private void hookScrollBarSelection(){
        final Listener scrollBarSelectionListener = new Listener(){
            /** @see org.eclipse.swt.widgets.Listener#handleEvent(Event) */
            public void handleEvent(Event event){
                // With no page shown, scroll bar moves do not reposition anything.
                if(getPageIndex() > -1){
                    ScrollBar scrollBar = (ScrollBar) event.widget;
                    final Point location = page.getLocation();
                    int selection = scrollBar.getSelection();
                    if((scrollBar.getStyle() & SWT.HORIZONTAL) == SWT.HORIZONTAL){
                        // The page is shifted opposite to the scroll position and offset by the
                        // margin; e.g. selection 50 with margin 13 puts the page at x = -37.
                        page.setLocation(-selection + marginWidth, location.y);
                    } else{
                        page.setLocation(location.x, -selection + marginHeight);
                    }
                }
            }
        };

        // add listener for horizontal scrolling? --------------------------------------
        ScrollBar hScrollBar = getHorizontalBar();
        if(hScrollBar != null){
            hScrollBar.addListener(SWT.Selection, scrollBarSelectionListener);
        }

        // add listener for vertical scrolling? ----------------------------------------
        ScrollBar vScrollBar = getVerticalBar();
        if(vScrollBar != null){
            vScrollBar.addListener(SWT.Selection, scrollBarSelectionListener);
        }
    }

    /** Delegates dispose procedure to <code>Widget</code>. */
    protected void internalDispose(){
        // Bypasses this class's dispose override, which would route back through uiPrinter.
        super.dispose();
    }

    /**
     * Removes a IPreviewPrinterListener. Method has no effect if the listener was not added.
     *
     * @param listener the listener to be removed
     */
    public void removePreviewPrinterListener(IPreviewPrinterListener listener){
        if(listener != null && listeners != null){
            /* look for listener in internal storage */
            for(int i = 0; i < listenerCount; i++){
                if(listener.equals(listeners[i])){
                    /* remove from list and close gap */
                    System.arraycopy(listeners, i + 1, listeners, i, listenerCount - i - 1);
                    // The freed last slot is cleared so the array holds no reference to the
                    // removed listener.
                    listeners[--listenerCount] = null;                    
                    break;
                }
            }
        }
    }

    /** Sets the current page index. */
    public void setPageIndex(int pageIndex){
        setPageIndex(pageIndex, false);
    }

    /** Sets the current page index. */
    private void setPageIndex(int pageIndex, boolean gotoBottom){
        // Setting the current index again does nothing, so no event or scroll reset happens.
        if(this.pageIndex != pageIndex){
            this.pageIndex = pageIndex;
            // Reads back the normalised value; getPageIndex may call setPageIndex recursively,
            // which runs the rest of this method once for the corrected index.
            pageIndex = getPageIndex(); // Correct page index if not in range!
            if(pageIndex >= 0 && pageIndex < pageCount){
                Rectangle bounds = device.getBounds();
                page.setImage(pages[pageIndex], bounds.width, bounds.height);
            } else{
                page.setImage(null);
            }
            layout();
            // reposition scrollbar
            ScrollBar vScrollBar = getVerticalBar();
            // A new page starts at the top, or at the bottom when arriving from the page after it.
            vScrollBar.setSelection(gotoBottom ? vScrollBar.getMaximum() : vScrollBar.getMinimum());
            vScrollBar.notifyListeners(SWT.Selection, null); // fire event to request position change
            // fire event
            firePreviewPrinterEvent(PAGE_INDEX_CHANGED);
        }
    }

    /**
     * Sets the zoom factor of preview images.
     *
     * @param zoom new zoom factor
     */
    public void setZoomFactor(float zoom){
        // Zero and negative factors are ignored and the current zoom is kept.
        if(zoom > 0){
            zoomFactor = zoom;
            // Zoom may be set during or after disposal; layout is skipped then.
            if(!isDisposed()) layout();
        }
    }

    /**
     * Delegate.
     * @see com.garmedor.ui.printing.IPrinter#startJob(String)
     */
    public boolean startJob(String jobName){
        return uiPrinter.startJob(jobName);
    }

    /**
     * Delegate.
     * @see com.garmedor.ui.printing.IPrinter#startPage()
     */
    public IPrinterGC startPage(){
        return uiPrinter.startPage();
    }

    /** Fits zoom factor to client rectangle of composite. */
    public void zoomToFit(){
        // fit on width
        float zoomFactor = 1;
        Rectangle rcClient = getClientArea();
        // Only width and height are used below; x and y are adjusted for consistency but never
        // read.
        rcClient.x += marginWidth; // deduct horizontal margins
        rcClient.y += marginHeight; // deduct vertical margins
        rcClient.width -= (2 * marginWidth);
        rcClient.height -= (2 * marginHeight);

        // scale
        Rectangle bounds = device.getBounds();
        if(bounds.width > 0){
            // e.g. client width 826 with margin 13 leaves 800; a 600-pixel-wide page gives 1.333.
            zoomFactor = ((float) rcClient.width / (float) bounds.width);
        }

        // fit on height?
        if(bounds.height > 0){
            // The smaller of the two ratios is used, so the whole page fits in both directions. A
            // client area smaller than the margins gives a non-positive factor, which
            // setZoomFactor ignores.
            zoomFactor = Math.min(zoomFactor, ((float) rcClient.height / (float) bounds.height));
        }
        setZoomFactor(zoomFactor);
    }
}
