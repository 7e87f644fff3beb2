/*
 * Renders one PDF page into memory while the object is constructed, and afterwards always serves
 * that same image. The rendered page is turned into a 3-byte BGR BufferedImage and wrapped as a
 * PlanarImage. Its ImageInfo records the PDF format, the document's page count and the image's
 * size, color model and sample model.
 */
package com.garmedor.image.internal;

import com.garmedor.interfaces.IPdfDocument;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.media.jai.PlanarImage;

/**
 * Image source for a single PDF page. Pages are currently rendered eagerly at a fixed DPI into an in-memory image.
 */
final class PdfPageImageSource implements IImageSource
{
   /** DPI used to render PDF pages to images. */
   static final float RENDER_DPI= 150f;

   /**
    * Returns the input as-is when it is already 3-byte BGR; any other type is redrawn into a new
    * BGR image of the same width and height.
    */
   private static BufferedImage toComponentImage(final BufferedImage page)
   {
      if( page.getType() == BufferedImage.TYPE_3BYTE_BGR )
      {
         return page;
      }

      BufferedImage converted= new BufferedImage( page.getWidth(), page.getHeight(), BufferedImage.TYPE_3BYTE_BGR );
      final Graphics2D g= converted.createGraphics();
      try
      {
         g.drawImage( page, 0, 0, null );
      }
      finally
      {
         // Disposing in finally releases the graphics context even if drawImage throws.
         g.dispose();
      }
      return converted;
   }

   private final PlanarImage image;
   private final ImageInfo info;

   PdfPageImageSource(final IPdfDocument pdf, final int pageIndex) throws IOException
   {
      // The second argument is RENDER_DPI / 72, which is about 2.083. If PDF's 72 units per inch
      // apply, a page 612 units wide (8.5 in) comes out about 1275 pixels wide.
      BufferedImage page= toComponentImage( pdf.renderPage( pageIndex, RENDER_DPI / 72f ) );
      image= PlanarImage.wrapRenderedImage( page );
      // Math.max keeps the recorded page count at 1 or more even when the document reports 0.
      info= new ImageInfo( ImageStoreFormat.PDF, Math.max( 1, pdf.pageCount() ), //
         image.getWidth(), image.getHeight(), image.getColorModel(), image.getSampleModel() );
   }

   /*
    * @see com.garmedor.image.internal.IImageSource#bestImage(com.garmedor.image.internal.Context)
    */
   @Override
   public PlanarImage bestImage(final Context context)
   {
      // The context is ignored because only one resolution is ever rendered.
      return image;
   }

   /*
    * @see com.garmedor.image.internal.IImageSource#dispose()
    */
   @Override
   public void dispose()
   {
      image.dispose();
   }

   /*
    * @see com.garmedor.image.internal.IImageSource#info()
    */
   @Override
   public ImageInfo info()
   {
      return info;
   }
}
