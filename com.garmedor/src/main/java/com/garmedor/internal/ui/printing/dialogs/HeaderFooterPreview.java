/*
 * Previews the configured print header or footer on top of the page canvas that PageSetupPreview
 * lays out. layoutPage stretches that canvas to the full width of the control and aligns its top
 * or bottom with the control's edge, so the end of the page holding the text stays in view.
 * paintPage draws the header and footer text once into an off-screen image the size of the canvas
 * and copies only the visible part of it on each paint. That image is the shared state: it is
 * rebuilt when the canvas size changes, dropped when a header or footer preference changes, and
 * released on dispose.
 */
package com.garmedor.internal.ui.printing.dialogs;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.norvabex.StringUtil;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class HeaderFooterPreview extends PageSetupPreview
{
   public static final int  FOOTER=2;
   public static final int  HEADER=4;
   private static final int MARGIN_HEIGHT=10;
   private static final int MARGIN_WIDTH=10;
   private Image            image;
   /**
    * Mask of HEADER and FOOTER bits that chooses which parts are painted and which edge layoutPage
    * aligns the page to.
    */
   private int              what;

   public HeaderFooterPreview(Composite parent,int style,int what)
   {
      super(parent,style);

      // Rejects any bit other than HEADER or FOOTER; zero passes and gives a preview with no text.
      if((what & ~(HEADER | FOOTER)) != 0)
         throw new IllegalArgumentException();

      this.what=what;
   }

   /**
    * The caller owns the returned layout and must dispose it; a width of -1 leaves the text
    * unwrapped.
    */
   private TextLayout createTextLayout(String text,int width,int alignment)
   {
      TextLayout layout=new TextLayout(getDisplay());
      layout.setAlignment(alignment);
      layout.setFont(getFont());
      layout.setText(text);
      layout.setWidth(width);
      return layout;
   }

   private void drawText(GC gc,String text,int x,int y,int width,int height,
         int alignment)
   {
      if(text == null || "".equals(text))
         return;

      // Wraps at the width only when no height is given; with both sizes the text is clipped to
      // the box instead.
      TextLayout layout=createTextLayout(text,
            (width != -1 && height == -1) ? width : -1,alignment);

      Rectangle clipping=null;
      try
      {
         if(width != -1 && height != -1)
         {
            // Saves the caller's clip so the finally block can restore it; clipping stays null
            // when no clip was set, which skips the restore.
            clipping=gc.getClipping();
            gc.setClipping(x,y,width,height);
         }
         layout.draw(gc,x,y);
      }
      finally
      {
         if(clipping != null)
            gc.setClipping(clipping);
         layout.dispose();
      }
   }

   /**
    * Fills the tags with sample values, the current date and page 1 of 1, then passes the text
    * through PageSetupDialog.textFromTemplate; empty text comes back unchanged.
    */
   private String expandTags(String text,boolean header)
   {
      if(!text.isEmpty())
      {
         text=StringUtil.replace(text,"<DateTime/>",new Date().toString());
         text=StringUtil.replace(text,"<PageCount/>",Integer.toString(1));
         text=StringUtil.replace(text,"<PageNumber/>",Integer.toString(1));
         text=PageSetupDialog.textFromTemplate(text,text,header);
      }
      
      return text;
   }
   
   private String getFooter(PrefKey footer)
   {
      String text=App.instance().printBoss().getPageSetup().getFooter(footer);
      return expandTags(text,false);
   }

   private String getHeader(PrefKey header)
   {
      String text=App.instance().printBoss().getPageSetup().getHeader(header,null);
      return expandTags(text,true);
   }

   /**
    * Maps this control's origin into page coordinates and intersects the result with the page.
    * Example: a page placed at y = -50 in a 200x100 client area maps the origin to (0, 50), so the
    * visible part starts at page row 50.
    */
   private Rectangle getPageVisibleArea()
   {
      Canvas page=getPage();
      Rectangle thisClientArea=getClientArea();
      Point pageVisibleAreaLocation=page.toControl(toDisplay(
            thisClientArea.x,thisClientArea.y));

      return page.getClientArea().intersection(new Rectangle(
            pageVisibleAreaLocation.x,pageVisibleAreaLocation.y,
            thisClientArea.width,thisClientArea.height));
   }

   @Override
   protected void handleDispose()
   {
      // The cached header or footer image is native, so it goes with the widget.
      if(image != null)
      {
         image.dispose();
         image=null;
      }
      super.handleDispose();
   }

   @Override
   protected void layoutPage(Point preferredSize)
   {
      Rectangle clientArea=getClientArea();

      // Height-to-width ratio of the preferred size; it stays 1 when the preferred width is 0,
      // which avoids dividing by zero.
      float scale=1f;
      if(preferredSize.x != 0)
         scale=(float)preferredSize.y / (float)preferredSize.x;

      // Example: a preferred size of 48x64 and a client width of 300 give a 300x400 page, which
      // may be taller than the client area.
      Rectangle bounds=new Rectangle(clientArea.x,0,clientArea.width,
            Math.round(clientArea.width * scale));

      // When FOOTER is set, including when both bits are, the page's bottom is aligned with the
      // client area's bottom; otherwise its top is aligned with the top.
      if((what & FOOTER) == FOOTER)
         bounds.y=clientArea.y + clientArea.height - bounds.height;
      else
         bounds.y=clientArea.y;

      getPage().setBounds(bounds);
   }

   /**
    * Coordinates here are image pixels, and the print area is the image inset by 10 pixels on each
    * side.
    */
   private void paintHeaderFooter(GC gc)
   {
      Rectangle bounds=image.getBounds();
      Rectangle printArea=new Rectangle(bounds.x + MARGIN_WIDTH,
            bounds.y + MARGIN_HEIGHT,bounds.width - 2 * MARGIN_WIDTH,
            bounds.height - 2 * MARGIN_HEIGHT);

      if((what & HEADER) == HEADER)
      {
         String headerLeft=getHeader(PrefKey.P_HEADER_LEFT);
         String headerCenter=getHeader(PrefKey.P_HEADER_CENTER);
         String headerRight=getHeader(PrefKey.P_HEADER_RIGHT);

         // The three header parts share the top line and are aligned left, center and right within
         // the print width.
         int y=printArea.y;
         drawText(gc,headerLeft,printArea.x,y,printArea.width,-1,SWT.LEFT);
         drawText(gc,headerCenter,printArea.x,y,printArea.width,-1,SWT.CENTER);
         drawText(gc,headerRight,printArea.x,y,printArea.width,-1,SWT.RIGHT);
      }

      if((what & FOOTER) == FOOTER)
      {
         String footerLeft=getFooter(PrefKey.P_FOOTER_LEFT);
         String footerCenter=getFooter(PrefKey.P_FOOTER_CENTER);
         String footerRight=getFooter(PrefKey.P_FOOTER_RIGHT);

         // footer is bottom-aligned, so its height is the tallest of the three parts
         int footerHeight=Math.max(Math.max(
               textExtent(footerLeft,printArea.width,SWT.LEFT).y,
               textExtent(footerCenter,printArea.width,SWT.CENTER).y),
               textExtent(footerRight,printArea.width,SWT.RIGHT).y);

         // Example: a print area at y = 10 with height 280 and part heights 15, 30 and 0 gives
         // footerHeight 30 and y = 260.
         int y=printArea.y + printArea.height - footerHeight;
         drawText(gc,footerLeft,printArea.x,y,printArea.width,-1,SWT.LEFT);
         drawText(gc,footerCenter,printArea.x,y,printArea.width,-1,SWT.CENTER);
         drawText(gc,footerRight,printArea.x,y,printArea.width,-1,SWT.RIGHT);
      }
   }

   @Override
   protected void paintPage(GC gc,int marginTop,int marginLeft,int marginBottom,
         int marginRight)
   {
      // The image is rebuilt only when it is missing or its size no longer matches the page
      // canvas, for example after a relayout.
      boolean recreateImage=false;
      if(image == null)
      {
         recreateImage=true;
      }
      else
      {
         Rectangle rcImage=image.getBounds();
         Rectangle rcPage=getPage().getBounds();

         recreateImage=rcImage.width != rcPage.width
               || rcImage.height != rcPage.height;
      }

      if(recreateImage)
      {
         if(image != null)
         {
            image.dispose();
            image=null;
         }

         Rectangle bounds=getPage().getBounds();
         image=new Image(getDisplay(),bounds.width,bounds.height);

         GC imageGC=new GC(image);
         try
         {
            paintHeaderFooter(imageGC);
         }
         finally
         {
            imageGC.dispose();
         }
      }

      Rectangle rcImage=image.getBounds();
      Rectangle rcClient=getPage().getClientArea();

      // These ratios convert page coordinates to image coordinates; each stays 1 for a zero-sized
      // client area.
      float xScale=1f;
      if(rcClient.width != 0)
         xScale=(float)rcImage.width / (float)rcClient.width;

      float yScale=1f;
      if(rcClient.height != 0)
         yScale=(float)rcImage.height / (float)rcClient.height;

      Rectangle pageVisibleArea=getPageVisibleArea();
      Rectangle imageVisibleArea=new Rectangle(
            Math.round(pageVisibleArea.x * xScale),
            Math.round(pageVisibleArea.y * yScale),
            Math.round(pageVisibleArea.width * xScale),
            Math.round(pageVisibleArea.height * yScale));

      gc.drawImage(image,imageVisibleArea.x,imageVisibleArea.y,
            imageVisibleArea.width,imageVisibleArea.height,
            pageVisibleArea.x,pageVisibleArea.y,pageVisibleArea.width,
            pageVisibleArea.height);
   }

   @Override
   protected void propertyChange(String prop)
   {
      super.propertyChange(prop);
      // A null property means refresh everything; header and footer changes discard the image so
      // the next paint draws the new text.
      if(prop == null || prop.equals(PrefKey.P_HEADER_LEFT.toString())
            || prop.equals(PrefKey.P_HEADER_CENTER.toString())
            || prop.equals(PrefKey.P_HEADER_RIGHT.toString())
            || prop.equals(PrefKey.P_FOOTER_LEFT.toString())
            || prop.equals(PrefKey.P_FOOTER_CENTER.toString())
            || prop.equals(PrefKey.P_FOOTER_RIGHT.toString())
            || prop.equals(PrefKey.P_PRINT_FOOTER.toString())
            || prop.equals(PrefKey.P_PRINT_HEADER.toString()))
      {
         if(image != null)
            image.dispose();
         image=null;
         getPage().redraw();
      }
   }

   /**
    * Measures text with the same wrapping that drawText uses; empty text measures 0x0 without
    * creating a layout.
    */
   private Point textExtent(String text,int width,int alignment)
   {
      Point extent=new Point(0,0);
      if(text.isEmpty())
         return extent;

      TextLayout layout=createTextLayout(text,width,alignment);
      try
      {
         Rectangle rcBounds=layout.getBounds();
         extent=new Point(rcBounds.width,rcBounds.height);
      }
      finally
      {
         layout.dispose();
      }

      return extent;
   }
}
