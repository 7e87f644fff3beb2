/*
 * Hosts a page canvas and keeps it in step with the global print preferences. The custom layout
 * works out a preferred size from the page proportions and orientation and hands it to layoutPage,
 * which scales and places the canvas. Each paint fills the page white, converts the configured
 * margins to canvas pixels, lets subclasses draw through the protected paintPage hook, then
 * outlines the page. A preference listener sends changes to propertyChange, which relayouts on
 * orientation changes and redraws on margin changes, and dispose removes that listener and frees
 * the two colors.
 */
package com.garmedor.internal.ui.printing.dialogs;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IPrintBoss;
import com.garmedor.script.MarginUnit;
import com.garmedor.ui.printing.PageSetup;
import com.garmedor.ui.printing.PrinterUtil;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;

public class PageSetupPreview extends Composite
{
   private Color                   clrBg;
   private Color                   clrBorder;

   private Canvas                  page;
   /**
    * Printer resolution and page size in dots; when they are null, paintPage falls back to the
    * display DPI and a 900x1200 page.
    */
   private Point                   pageDpi;
   private Point                   pageSize;
   IPrintBoss                      printBoss=App.instance().printBoss();

   /**
    * Preference events can arrive after disposal, and they are ignored then.
    */
   private final IPropertyChangeListener onProp=new IPropertyChangeListener()
   {
      @Override
      public void propertyChange(PropertyChangeEvent event)
      {
         if(!isDisposed())
            PageSetupPreview.this.propertyChange(event.getProperty());
      }
   };

   public PageSetupPreview(Composite parent,int style)
   {
      super(parent,style);

      Device device=getDisplay();
      clrBg=new Color(device,255,255,255);
      clrBorder=new Color(device,0,0,0);

      page=new Canvas(this,SWT.DOUBLE_BUFFERED);
      page.addListener(SWT.Paint,new Listener()
      {
         @Override
         public void handleEvent(Event event)
         {
            paintPage(event.gc);
         }
      });

      setLayout(new Layout()
      {
         private static final int DEFAULT_HEIGHT=64;

         @Override
         protected Point computeSize(Composite composite,int wHint,int hHint,
               boolean flushCache)
         {
            // Width-to-height ratio, 0.75 unless a page size with a nonzero height is known.
            float pageSizeRatio=0.75f;
            if(pageSize != null && pageSize.y != 0)
               pageSizeRatio=(float)pageSize.x / (float)pageSize.y;

            // Only the height hint is used; the default of 64 gives 48x64 in portrait and 64x48 in
            // landscape.
            int height=(hHint == SWT.DEFAULT ? DEFAULT_HEIGHT : hHint);
            int width=(int)Math.floor((float)height * pageSizeRatio);
            Point size=new Point(width,height);

            if(printBoss.getPageSetup().getOrientation() == PrinterData.LANDSCAPE)
            {
               size.x=height;
               size.y=width;
            }
            return size;
         }

         // Asks for the preferred size with no hints, SWT.DEFAULT being -1, and leaves placement
         // to layoutPage so subclasses can override it.
         @Override
         protected void layout(Composite composite,boolean flushCache)
         {
            ((PageSetupPreview)composite).layoutPage(computeSize(composite,
                  -1,-1,flushCache));
         }
      });

      addListener(SWT.Dispose,new Listener()
      {
         @Override
         public void handleEvent(Event event)
         {
            handleDispose();
         }
      });

      // The listener added here is removed in handleDispose; the initial refresh runs with a null
      // property.
      PrefUtil.getGlobalPrefs().addPropertyChangeListener(onProp);
      initializeFromPageSetup();
   }

   protected Canvas getPage()
   {
      return page;
   }

   /**
    * Overrides must call super so the listener is removed and the colors are freed.
    */
   protected void handleDispose()
   {
      PrefUtil.getGlobalPrefs().removePropertyChangeListener(onProp);
      if(clrBg != null)
      {
         clrBg.dispose();
         clrBg=null;
      }
      if(clrBorder != null)
      {
         clrBorder.dispose();
         clrBorder=null;
      }
   }

   private void initializeFromPageSetup()
   {
      propertyChange(null);
   }

   protected void layoutPage(Point preferredSize)
   {
      Rectangle rcClient=getClientArea();

      // The longer preferred side is scaled to the shorter client side. Example: a 200x150 client
      // area and a 48x64 size give 112x150 after int truncation, centered at x = 44, y = 0.
      int clientAreaMin=Math.min(rcClient.width,rcClient.height);
      int preferredSizeMax=Math.max(preferredSize.x,preferredSize.y);

      if(clientAreaMin != preferredSizeMax)
      {
         // The scale is fractional, so the page grows or shrinks to fit the client area.
         double scale=(double)clientAreaMin / preferredSizeMax;
         preferredSize.x*=scale;
         preferredSize.y*=scale;
      }

      Rectangle bounds=new Rectangle(0,0,preferredSize.x,preferredSize.y);
      bounds.x=(rcClient.width - bounds.width) / 2;
      bounds.y=(rcClient.height - bounds.height) / 2;
      page.setBounds(bounds);
   }

   private void paintPage(GC gc)
   {
      Rectangle rcClient=getPage().getClientArea();
      gc.setBackground(clrBg);
      gc.fillRectangle(rcClient);

      PageSetup pageSetup=printBoss.getPageSetup();
      int orientation=printBoss.getPageSetup().getOrientation();

      float margTop=pageSetup.getMarginTop();
      float margLeft=pageSetup.getMarginLeft();
      float margRight=pageSetup.getMarginRight();
      float margBottom=pageSetup.getMarginBottom();
      MarginUnit units=pageSetup.getMarginUnits();

      Point pageSize=this.pageSize;
      if(pageSize == null)
         pageSize=new Point(900,1200);
      if(orientation == PrinterData.LANDSCAPE)
         pageSize=new Point(pageSize.y,pageSize.x);

      Point pageDpi=this.pageDpi;
      if(pageDpi == null)
         pageDpi=getDisplay().getDPI();

      // Canvas pixels per inch. Example: 96 DPI, a 300-pixel width and a 900-dot page give 32, so
      // a one-inch margin is 32 pixels.
      float xScale=(float)pageDpi.x * rcClient.width / pageSize.x;
      float yScale=(float)pageDpi.y * rcClient.height / pageSize.y;

      // Top and left are offsets from the near edge, and bottom and right are offsets back from
      // the far edge, each rounded down.
      int marginTop=rcClient.y
            + (int)Math.floor(PrinterUtil.getInches(margTop,units) * yScale);
      int marginLeft=rcClient.x
            + (int)Math.floor(PrinterUtil.getInches(margLeft,units) * xScale);
      int marginRight=rcClient.x + rcClient.width
            - (int)Math.floor(PrinterUtil.getInches(margRight,units) * xScale);
      int marginBottom=rcClient.y + rcClient.height
            - (int)Math.floor(PrinterUtil.getInches(margBottom,units) * yScale);

      paintPage(gc,marginTop,marginLeft,marginBottom,marginRight);

      // Drawn after the subclass so the border stays on top; the -1 keeps the right and bottom
      // edges inside the canvas.
      gc.setForeground(clrBorder);
      gc.drawRectangle(rcClient.x,rcClient.y,rcClient.width - 1,
            rcClient.height - 1);
   }

   /**
    * Subclass hook, called with the margin positions in canvas coordinates; this base version
    * draws nothing.
    */
   protected void paintPage(GC gc,int marginTop,int marginLeft,int marginBottom,
         int marginRight)
   {

   }

   protected void propertyChange(String prop)
   {
      if(prop == null || prop.equals(PrefKey.P_ORIENTATION.toString()))
         layout();

      if(prop == null || prop.equals(PrefKey.P_MARGIN_LEFT.toString())
            || prop.equals(PrefKey.P_MARGIN_RIGHT.toString())
            || prop.equals(PrefKey.P_MARGIN_TOP.toString())
            || prop.equals(PrefKey.P_MARGIN_BOTTOM.toString())
            || prop.equals(PrefKey.P_MARGIN_UNIT.toString()))
      {
         page.redraw();
      }
   }

   /**
    * Runs the full refresh again against the current preferences.
    */
   public void setPageSetup(PageSetup pageSetup)
   {
      initializeFromPageSetup();
   }
}
