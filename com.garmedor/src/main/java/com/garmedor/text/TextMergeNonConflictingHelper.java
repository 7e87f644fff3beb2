/*
 * Applies the non-conflicting diffs of a three-way merge by copying text between documents indexed
 * by role. mergeNonConflicting picks the source and destination roles from each diff's direction
 * bits and calls copyDiff. copyDiff replaces or appends to the destination range, updates that
 * range's position and marks the diff resolved.
 */
package com.garmedor.text;

import com.garmedor.DelimiterHelper;
import com.garmedor.DiffType;
import com.garmedor.Role;
import com.garmedor.rangedifferencer.PositionDiff;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

public final class TextMergeNonConflictingHelper
{
  private TextMergeNonConflictingHelper()
  {
  }

  /**
   * Returns false only for a null or already resolved diff. Otherwise the diff is marked resolved
   * and true is returned, even when the source document is null or the replace fails.
   */
  public static boolean copyDiff(Role sourceRole, IDocument sourceDocument, Role destRole,
    IDocument destDocument, PositionDiff diff, boolean addline, boolean withconflict, IPreferenceStore store)
  {
    if (diff == null || diff.isResolved())
    {
      return false;
    }

    Position sourcePos = diff.getPosition(sourceRole);
    Position destPos = diff.getPosition(destRole);

    if (sourceDocument != null)
    {
      int offset;
      int length;
      String string;

      offset = sourcePos.offset;
      length = sourcePos.length;

      int destOffset, destLength;

      if (addline)
      {
        // Appending inserts at the end of the destination range with zero length, keeping its
        // text. For example, offset 40 and length 10 insert at 50.
        destOffset = destPos.offset + destPos.length;
        destLength = 0;
      }
      else
      {
        destOffset = destPos.offset;
        destLength = destPos.length;
      }

      try
      {
        string = null;

        // Only text from a diff with a direction bit set is copied. Any other diff leaves the
        // document unchanged but is still marked resolved.
        switch (diff.getTypeAndDirection() & 0xc)
        {
          case 12:
          case 4:
          case 8:
            string = sourceDocument.get(offset, length);
            break;
          default:
            break;
        }

        if (string != null)
        {
          if (destOffset > 0)
          {
            boolean extraLine = false;

            try
            {
              // A null delimiter means the line before the insertion point has no terminator, so a
              // delimiter is prepended to keep the copied text off that line.
              String lineDelimiter = destDocument.getLineDelimiter(destDocument.getLineOfOffset(destOffset - 1));
              extraLine = lineDelimiter == null ? true : false;
            }
            catch (BadLocationException exception)
            {
              // Ignore.
            }

            if (extraLine)
            {
              // The delimiter from the preference store comes first, then the document's first
              // legal delimiter.
              String delimiter = DelimiterHelper.getDelimiter(store);

              if (delimiter == null)
              {
                String[] lineDelimiters = destDocument.getLegalLineDelimiters();

                if (lineDelimiters != null && lineDelimiters.length > 0)
                {
                  delimiter = lineDelimiters[0];
                }
              }

              if (delimiter != null)
              {
                string = delimiter + string;
              }
            }
          }

          destDocument.replace(destOffset, destLength, string);
          
          // The destination position now covers the inserted text, including any prepended
          // delimiter.
          destPos.setOffset(destOffset);
          destPos.setLength(string.length());
        }
      }
      catch (BadLocationException exception)
      {
        exception.printStackTrace();
      }
    }

    diff.setResolved(true);

    return true;
  }

  public static Role getDestinationFromRelation(int relation, boolean reverse)
  {
    // The destination is the other member of the same pair. For example, relation 2 without
    // reverse gives SECOND as the source and ANCESTOR as the destination.
    return getSourceFromRelation(relation, !reverse);
  }

  // Relation 0: first/second, 1: first/ancestor, 2: ancestor/second.
  public static Role getSourceFromRelation(int relation, boolean reverse)
  {
    // Reverse selects the first role of the pair. An unknown relation throws.
    switch (relation)
    {
      case 0:
        return reverse ? Role.FIRST : Role.SECOND;
      case 1:
        return reverse ? Role.FIRST : Role.ANCESTOR;
      case 2:
        return reverse ? Role.ANCESTOR : Role.SECOND;
      default:
        throw new IllegalArgumentException("relation"); //$NON-NLS-1$
    }
  }

  public static void mergeNonConflicting(IDocument[] documents, PositionDiff[] diffs, IPreferenceStore store)
  {
    // The diffs are walked from last to first, so replacing a later range leaves the offsets of
    // earlier ranges unchanged.
    for (int index = diffs.length; --index >= 0;)
    {
      PositionDiff diff = diffs[index];
      int typeAndRelation = diff.getTypeAndDirection();

      if (typeAndRelation == DiffType.SAME.value())
      {
        continue;
      }

      boolean addLine = false;

      switch (typeAndRelation & 0xc)
      {
        case 4:
          {
            // Direction 4 copies the FIRST text into the ANCESTOR range.
            Role srcId = TextMergeNonConflictingHelper.getSourceFromRelation(1, true);
            Role dstId = TextMergeNonConflictingHelper.getDestinationFromRelation(1, true);
  
            TextMergeNonConflictingHelper.copyDiff(srcId, documents[srcId.index()], dstId, documents[dstId.index()],
              diff, false, true, store);
  
            continue;
          }
        case 8:
          break;
        case 12:
          // Real conflicts are left alone.
          if ((typeAndRelation & 0x10) == 0)
          {
            continue;
          }
          // False conflicts append the SECOND text after the ancestor range instead of replacing
          // it.
          addLine = true;
          break;
        default:
          continue;
      }

      // Direction 8 and false conflicts copy from SECOND into ANCESTOR.
      Role srcId = TextMergeNonConflictingHelper.getSourceFromRelation(2, false);
      Role dstId = TextMergeNonConflictingHelper.getDestinationFromRelation(2, false);

      TextMergeNonConflictingHelper.copyDiff(srcId, documents[srcId.index()], dstId, documents[dstId.index()],
        diff, addLine, true, store);
    }
  }

}
