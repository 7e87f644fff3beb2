package com.garmedor.ui.printing;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GCData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * Device standing in for a printer in the print preview.
 * <p>
 * The bounds and the client area are those of the printer described by the supplied
 * printer data, scaled to the DPI of the display. Graphical contexts are created on the
 * display of the owner widget.
 * </p>
 */
public class PreviewPrinterDevice extends Device{
    /** Default dimension&mdash;used when no printer bounds are known.*/
    public static final int DEFAULT_HEIGHT = 1200;
    /**
     * Used in getBounds only while no scaled printer bounds exist; in landscape width and height
     * are swapped.
     */
    public static final int DEFAULT_WIDTH = 900;
    /** _Data describing the printer.*/
    private PrinterData printerData;
    /** _Printer's device/client bounds */
    private Rectangle rcBounds, rcClient;
    /** Owner widget&mdash;link is cleared when the owner is disposed.*/
    private Widget owner;
    /** Buffered dpi.*/
    private Point dpi;
    /** _System font for UI.*/
    private final Font systemFont;
    /** Listener registered on the owner for its disposal.*/
    private Listener disposeListener;

    /**
     * Creates a new dummy printer with a supplied owner&mdash;the owner
     *  is a SWT widget the printer should listen to in terms of disposal.
     * 
     * @param owner the owner of the printer and to respond to termination 
     *  of this <code>Widget</code>
     * @param data the data describing the printer resource to be created
     */
    public PreviewPrinterDevice(Widget owner, PrinterData data){
        // The display is resolved through owner, so owner is assigned before anything calls
        // getDisplay or getDPI.
        super(data);
        this.owner = owner;
        this.printerData = data;
        this.systemFont = getDisplay().getSystemFont();

        // create real printer
        Printer printer = new Printer(printerData);
        try{
            Point thisDpi = getDPI();
            Point printerDpi = printer.getDPI();

            // scale factors
            float dpiScaleX = (float) thisDpi.x / (float) printerDpi.x;
            float dpiScaleY = (float) thisDpi.y / (float) printerDpi.y;

            // scale bounds
            Rectangle rcBounds = printer.getBounds();
            this.rcBounds = new Rectangle(
                    Math.round(rcBounds.x * dpiScaleX), Math.round(rcBounds.y * dpiScaleY), 
                    Math.round(rcBounds.width * dpiScaleX), Math.round(rcBounds.height * dpiScaleY));            
            
            // scale client area
            rcBounds = printer.getClientArea();
            // The client area is scaled with the same factors as the bounds, so both stay in one
            // coordinate space.
            rcClient = new Rectangle(
                    Math.round(rcBounds.x * dpiScaleX), Math.round(rcBounds.y * dpiScaleY), 
                    Math.round(rcBounds.width * dpiScaleX), Math.round(rcBounds.height * dpiScaleY));
        } finally{
            printer.dispose();
        }
        
        // remove link to owner
        if(this.owner.isDisposed()){
            this.owner = null;
        } else{
            disposeListener = new Listener(){
                /** @see org.eclipse.swt.widgets.Listener#handleEvent(Event) */
                public void handleEvent(final Event event){
                    Widget owner = event.widget;
                    try{
                        // The listener removes itself in finally, so it is detached even if
                        // handleDispose throws.
                        handleDispose(event);
                    } finally{
                        /* owner probably remains disposed but better test anyway */
                        if(!owner.isDisposed()) owner.removeListener(SWT.Dispose, this);
                    }
                }
            };
            this.owner.addListener(SWT.Dispose, disposeListener);
        }
    }

    /**
     * Returns a rectangle describing the receiver's size and location. Note that 
     * the location of all devices is <code>0,0</code>.
     *
     * @return this device's bounds rectangle; this value cannot be modified
     */
    public Rectangle getBounds(){
        // A copy is returned so callers cannot change the stored bounds.
        if(rcBounds != null) return new Rectangle(rcBounds.x, rcBounds.y, rcBounds.width, rcBounds.height);
        return getOrientation() != PrinterData.LANDSCAPE ? new Rectangle(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT) : new Rectangle(0, 0, DEFAULT_HEIGHT, DEFAULT_WIDTH);
    }

    /**
     * Returns a rectangle that describes the receiver's client area relative to its bounds.
     * Note that the location of all devices is <code>0,0</code>.
     *
     * @return this device's client area; this value cannot be modified
     */
    public Rectangle getClientArea(){
        if(rcClient != null) return new Rectangle(rcClient.x, rcClient.y, rcClient.width, rcClient.height);
        return getBounds();
    }

    /** Gets the current display */
    private Display getDisplay(){
        // After the owner is disposed, the thread's current display is used, which is null off the
        // UI thread.
        return owner == null || owner.isDisposed() ? Display.getCurrent() : owner.getDisplay();
    }

    /**
     * Returns a point whose x coordinate is the horizontal dots per inch of the receiver
     * and whose y coordinate is the vertical dots per inch of the receiver.
     *
     * @return the horizontal and vertical DPI
     */
    public Point getDPI(){
        // DPI is read once and cached, so later display DPI changes are not seen.
        if(dpi == null) dpi = getDisplay().getDPI();
        return dpi;
    }

    /**
     * Get the form of the selected orientation.
     *
     * @return a PrinterData orientation constant that defines landscape or portrait page orientation
     */
    public int getOrientation(){
        return printerData.orientation;
    }

    /**
     * Gets the currently set printer data.
     *
     * @return PrinterData
     */
    public PrinterData getPrinterData(){
        return printerData;
    }

    /**
     * Gets the system font for this device.
     * 
     * @return the system font
     */
    public Font getSystemFont(){
        // Falls back to the current display when the font captured at construction is null.
        return systemFont != null ? systemFont : Display.getCurrent().getSystemFont();
    }

    /**
     * Handles disposal of the owner.
     * @param event the event of this dispose
     */
    protected void handleDispose(Event event){
        // Only the dispose of the current owner clears the link.
        if(owner == event.widget) owner = null;
    }

    /**
     * Detaches the dispose listener from the owner when this device is released.
     * @see org.eclipse.swt.graphics.Device#release()
     */
    protected void release(){
        if(owner != null && !owner.isDisposed() && disposeListener != null) owner.removeListener(SWT.Dispose, disposeListener);
        disposeListener = null;
        super.release();
    }

    /**
     * Returns a boolean indicates whether the receiver should scale 
     * pixels as the DPI of the device changes.
     *
     * @return true if the receiver auto scales otherwise false
     */
    public boolean isAutoScalable(){
        return false; // no autoscaling
    }
    /**
     * Delegates to the display.
     * @see org.eclipse.swt.graphics.Device#internal_new_GC(GCData)
     */
    public long internal_new_GC(GCData data){
        // Graphics contexts are created on the display, not on a printer, so drawing goes to
        // screen-compatible surfaces.
        return getDisplay().internal_new_GC(data);
    }

    /**
     * Delegates to the display.
     * @see org.eclipse.swt.graphics.Device#internal_dispose_GC(long, GCData)
     */
    public void internal_dispose_GC(long hDC, GCData data){
        getDisplay().internal_dispose_GC(hDC, data);
    }
}
