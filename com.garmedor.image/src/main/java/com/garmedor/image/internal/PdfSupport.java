package com.garmedor.image.internal;

import com.garmedor.DocReaderFactory;
import com.garmedor.interfaces.IDocReaderFactory;
import com.garmedor.interfaces.IPdfDocument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Helper to open PDF documents through the document reader SPI.
 */
final class PdfSupport
{
   /** Magic byte sequence at the start of PDF files. */
   private static final byte[] MAGIC= "%PDF".getBytes( StandardCharsets.US_ASCII );

   private PdfSupport()
   {
   }

   /**
    * Opens the data source as PDF document if it is a PDF file, otherwise <code>null</code> is returned. The caller
    * must dispose the returned document.
    * 
    * @param data data source to check
    * @return opened PDF document or <code>null</code>, when the data is no PDF file
    * @throws IOException when opening the data fails
    */
   static IPdfDocument open(final IDataProvider data) throws IOException
   {
      // Only File and InputStream sources can be probed; any other source type is treated as not
      // PDF.
      Object source= data.obtainDataSource();

      InputStream is;
      if( source instanceof File )
      {
         is= new FileInputStream( (File)source );
      }
      else if( source instanceof InputStream )
      {
         is= (InputStream)source;
      }
      else
      {
         return null;
      }

      // The stream is closed on every path, including for a caller-supplied InputStream and after
      // the document has been opened from it.
      try( final InputStream in= new BufferedInputStream( is ) )
      {
         // Marking before the header read lets reset() rewind, so the reader receives the "%PDF"
         // header too.
         in.mark( MAGIC.length );
         byte[] head= in.readNBytes( MAGIC.length );
         // Short streams yield fewer bytes and therefore fail the comparison rather than throwing.
         if( !Arrays.equals( head, MAGIC ) )
         {
            return null;
         }

         // current stream position should be where magic was found
         in.reset();

         IDocReaderFactory factory= DocReaderFactory.getFactory( "com.garmedor.vfs.compoundDocReaderFactory" );
         if( factory == null )
         {
            throw new IOException( "PDF documents cannot be rendered: no PDF reader is available" );
         }

         try
         {
            return factory.createReader().openPdf( in );
         }
         catch( UnsupportedOperationException ex )
         {
            throw new IOException( "PDF documents cannot be rendered: " + ex.getMessage(), ex );
         }
      }
   }
}
