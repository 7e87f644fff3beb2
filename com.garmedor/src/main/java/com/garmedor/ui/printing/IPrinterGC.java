/*
 * Declares page drawing operations (images, lines, outlined and filled rectangles, and laid-out
 * text) along with background, foreground and clip settings that callers can set and read back.
 */
package com.garmedor.ui.printing;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

/**
 * Graphics context used to draw on a printer page.
 */
public interface IPrinterGC
{
   public void dispose();

   public void drawImage( Image image, int x, int y, int width, int height );
   
   public void drawLine( int x, int y, int width, int height );

   public void drawRectangle( int x, int y, int width, int height );

   /**
    * Takes a prebuilt TextLayout, and this interface has no font setter, so fonts and wrapping are
    * set on the layout.
    */
   public void drawText( TextLayout textLayout, int x, int y );

   public void fillRectangle( int x, int y, int width, int height );

   public Color getBackground();

   public Rectangle getClipping();

   public Color getForeground();

   public void setBackground( Color color );

   public void setClipping( int x, int y, int width, int height );

   public void setForeground( Color color );
}
