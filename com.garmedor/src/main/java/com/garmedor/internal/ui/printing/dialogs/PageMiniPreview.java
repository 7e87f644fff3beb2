/*
 * Draws a page thumbnail for the margin settings: placeholder text lines fill the printable area,
 * and gray guide lines mark the four margins across the whole page. PageSetupPreview works out the
 * margin positions and passes them to paintPage.
 */
package com.garmedor.internal.ui.printing.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class PageMiniPreview extends PageSetupPreview
{
   /**
    * Gap in pixels between the two text columns.
    */
   private static final int CENTER_WIDTH=15;
   /**
    * Line spacing, which is also the indent of each paragraph's first line and the amount its last
    * line is shortened.
    */
   private static final int LINE_HEIGHT=10;

   /**
    * Both are system colors owned by the display, so nothing here disposes them.
    */
   private Color            clrMargin;
   private Color            clrText;

   public PageMiniPreview(Composite parent,int style)
   {
      super(parent,style);

      Device device=getDisplay();
      clrMargin=device.getSystemColor(SWT.COLOR_GRAY);
      clrText=device.getSystemColor(SWT.COLOR_BLACK);
   }

   @Override
   protected void paintPage(GC gc,int margTop,int margLeft,int margBottom,
         int margRight)
   {
      Rectangle rcClient=getPage().getClientArea();

      // The margins arrive as canvas coordinates, so the printable size is their difference.
      paintPageContents(gc,new Rectangle(margLeft,margTop,margRight
            - margLeft,margBottom - margTop));

      gc.setForeground(clrMargin);
      // Guide lines run edge to edge and are drawn after the text, so they stay on top.
      gc.drawLine(rcClient.x,margTop,rcClient.x + rcClient.width,margTop);
      gc.drawLine(margLeft,rcClient.y,margLeft,rcClient.y + rcClient.height);
      gc.drawLine(margRight,rcClient.y,margRight,rcClient.y + rcClient.height);
      gc.drawLine(rcClient.x,margBottom,rcClient.x + rcClient.width,margBottom);
   }

   private void paintPageContents(GC gc,Rectangle rcPrintable)
   {
      gc.setForeground(clrText);

      // Example: a printable width of 215 gives two 100-pixel columns, the right one starting 115
      // pixels in.
      int width=(rcPrintable.width - CENTER_WIDTH) / 2;

      int leftX=rcPrintable.x;
      int rightX=leftX + width + CENTER_WIDTH;
      int y=rcPrintable.y + LINE_HEIGHT;

      int maxY=rcPrintable.y + rcPrintable.height;
      int lineIx=0;

      // two columns of four-line paragraphs separated by an empty line
      while(y < maxY)
      {
         // Every fifth slot stays empty to separate paragraphs.
         if(lineIx == 4)
         {
            lineIx=0;
         }
         else
         {
            int startOffset=(lineIx == 0) ? LINE_HEIGHT : 0;
            int endOffset=(lineIx == 3) ? LINE_HEIGHT : 0;

            gc.drawLine(leftX + startOffset,y,leftX + width - endOffset,y);
            gc.drawLine(rightX + startOffset,y,rightX + width - endOffset,y);

            lineIx++;
         }
         y+=LINE_HEIGHT;
      }
   }
}
