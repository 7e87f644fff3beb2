package com.garmedor.text;

import java.io.Reader;
import java.io.StringReader;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;

/**
 * A thread-safe memento of the data in a text document.
 * <p>
 * It does not have any relationship with the document after capture.
 */
public final class DocumentSnapshot
{
   /**
    * Special value for revision number when it is not known.
    *
    * @see #revision()
    */
   public static final long      UNKNOWN_REVISION   = -1;

   /**
    * Holds an immutable copy of the document text so it can be read without the document.
    */
   private final long            revision;
   private final String          text;

   /**
    * Capture all the data of a document.
    * 
    * @param document
    *           can be <code>null</code>
    */
   public static DocumentSnapshot of( final IDocument document )
   {
      if (document == null)
         return null;
      // Only documents implementing IDocumentExtension4 supply a modification stamp; others get
      // UNKNOWN_REVISION.
      final long revision = document instanceof IDocumentExtension4
                                  ? ((IDocumentExtension4)document).getModificationStamp()
                                  : UNKNOWN_REVISION;

      return new DocumentSnapshot( document.get(), revision );
   }

   /**
    * @param text
    *           can safely be <code>null</code>.
    */
   public DocumentSnapshot( final String text, final long revision )
   {
      // Null text is stored as "" so every accessor can use the text without a null check.
      this.text = text != null ? text : "";
      this.revision = revision;
   }

   /**
    * Get a part of the text.
    * 
    * @param offset
    *           the start of the part
    * @param length
    *           the length of the part
    * @return the text of the part
    * @throws BadLocationException
    *            when end of text not within subrange
    */
   public String get( int offset, int length ) throws BadLocationException
   {
      // The bounds check keeps substring from throwing its own exception and reports a bad range
      // as BadLocationException, e.g. offset 3 and length 4 on a 6-char text fail.
      if (offset >= 0 && length >= 0 && offset + length <= this.text.length())
         return this.text.substring( offset, offset + length );
      throw new BadLocationException();
   }

   /**
    * @see String#length()
    */
   public int length()
   {
      return this.text.length();
   }

   /**
    * Get a reader for a the entire text
    * 
    * @return a reader
    * @see StringReader
    */
   public Reader reader()
   {
      return new StringReader( this.text );
   }

   /**
    * Get a reader from a text sub-region. If offset and length are out of bounds
    * a reader of an empty string is returned.
    * 
    * @param region
    *           the document region
    * @return a reader
    * @see StringReader
    */
   public Reader reader( IRegion region )
   {
      if (region == null)
         return new StringReader( this.text );

      int offset = region.getOffset();
      int length = region.getLength();
      // Unlike get(), an out-of-bounds region gives an empty reader rather than an exception.
      if (offset >= 0 && length >= 0 && offset + length <= this.text.length())
         return new StringReader( this.text.substring( offset, offset + length ) );
      return new StringReader( "" );
   }

   /**
    * Get document's modification stamp
    *
    * @return the modification stamp, <code>UNKNOWN_REVISION</code> if it is not
    *         known
    */
   public long revision()
   {
      return this.revision;
   }

   /**
    * Get the document text.
    * 
    * @return the document, can safely be an empty String.
    */
   public String text()
   {
      return this.text;
   }

}
