/*
 * Holds a text comparison's documents per role, fetched lazily through doc(0, role) and cached in
 * a role-keyed map. The cache is emptied on dispose and on each three-way toggle, so the next
 * lookup rebuilds it for the current roles. It also turns a position in one role's document into a
 * start line and line count.
 */
package com.garmedor.text;

import com.garmedor.DeltaDoc;
import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Point;

public class TextDeltaDoc extends DeltaDoc implements ITextDeltaDoc
{
   private final Map<Role, IDocument> documents = new EnumMap<Role, IDocument>( Role.class );

   public TextDeltaDoc( Builder builder )
   {
      super( builder );
   }

   public TextDeltaDoc( JsonReader jr ) throws IOException
   {
      super( jr, "" );
   }

   @Override
   public void dispose()
   {
      this.documents.clear();
      super.dispose();
   }

   @Override
   public DocType docType()
   {
      return DocType.TEXT;
   }

   @Override
   public IDocument document( Role role )
   {
      return documents().get( role );
   }
   
   
   @Override
   public Map<Role, IDocument> documents()
   {
      // Null values still count as entries, so the map is rebuilt only after clearing or when no
      // roles came back.
      if (this.documents.isEmpty())
         for (Role role : Relation.roles( isThreeWay() ))
         {
            ITextDoc textDoc = (ITextDoc)doc( 0, role );
            this.documents.put( role, textDoc != null ? textDoc.document() : null );
         }
      return this.documents;
   }

   @Override
   protected void fireThreeWayChanged( boolean oldValue, boolean newValue )
   {
      // Cleared before deltas are recomputed and listeners notified, so the map matches the new
      // role set.
      this.documents.clear();
      ((ITextDeltaModel)diffModel( 0 )).computeDeltas();
      super.fireThreeWayChanged( oldValue, newValue );
   }

   @Override
   public Point lineRangeFromPosition( Role role, Position pos )
   {
      final IDocument document = document( role );
      // x is the zero-based start line and y the line count; a missing document or position leaves
      // both zero.
      Point lnRange = new Point( 0, 0 ); // hopeful default
      if (pos != null && document != null)
      {
         final int start = pos.getOffset(),
                  length = pos.getLength();
         int startLine = 0;
         try
         {
            startLine = document.getLineOfOffset( start );
         }
         catch (  BadLocationException ex)
         {/**/}
         int lineCount = 0;
         if (length > 0)
         {
            int endLine = 0;
            try
            {
               endLine = document.getLineOfOffset( start + length - 1 );
            }
            catch (  BadLocationException ex)
            {
               // A stale range past the document end is counted to its last line.
               endLine = document.getNumberOfLines() - 1;
            }
            lineCount = endLine - startLine + 1;
         }

         lnRange.x = startLine;
         lnRange.y = lineCount;
      }
      else
      {
         lnRange.x = 0;
         lnRange.y = 0;
      }
      return lnRange;
   }

}
