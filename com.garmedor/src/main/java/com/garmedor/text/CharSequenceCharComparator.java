/*
 * Compares two character sequences one character at a time for a range differencer, each character
 * being one token of length one. The constructor runs filter() to choose the characters that take
 * part and to map range indices to real indices, then stores each kept character, lowercased when
 * case is ignored, in a char array that index-based equality reads directly.
 */
package com.garmedor.text;

import com.garmedor.differencer.range.IRangeComparator;
import com.garmedor.interfaces.ITextFilter;

import java.util.ArrayList;
import java.util.List;

public class CharSequenceCharComparator extends TokenComparator
{
   private final CharSequence    chars;
   private char[]                ranges;

   /**
    * Constructs a new dynamic charSequence character comparator for a text or char
    * sequence.
    */
   public CharSequenceCharComparator( CharSequence chars )
   {
      this( chars, new ArrayList<ITextFilter>(), false );
   }

   public CharSequenceCharComparator( CharSequence chars,
                               List<ITextFilter> filters,
                               boolean ignoreCase )
   {
      super( filters, ignoreCase );
      assert chars != null;
      this.chars = chars;
      cacheRanges();
   }

   /**
    * Must run after filter(), since getRange resolves range indices through the mapping that
    * filter() passes to endFilter.
    */
   private void cacheRanges()
   {
      int rangeCount = filter();
      ranges = new char[rangeCount];
      char rangeChar;
      boolean ignoreCase = getIgnoreCase();
      for (int rangeIx= 0; rangeIx < rangeCount; rangeIx++)
      {
         rangeChar = ((Character)getRange( rangeIx )).charValue();
         if (ignoreCase)
            rangeChar = Character.toLowerCase( rangeChar );
         ranges[rangeIx] = rangeChar;
      }
   }

   @Override
   protected int filter()
   {
      ArrayList<Integer> realIndices = null;
      int rangeCount = 0;
      
      final int charCount = this.chars.length();
      if (this.charFilters.size() < 1)
         rangeCount = charCount;
      else
      {
         // Characters that no filter keeps come back as '\0' and are dropped from the ranges.
         char[] matched = TextFilter.getMatched( this.chars, this.charFilters );
         int matchedCount = matched.length;
         if (matchedCount > 0)
         {
            for (int realIx=0; realIx < matchedCount; realIx++)
            {
               if (matched[realIx] != '\0')
               {
                  if (realIndices != null)
                     realIndices.add( rangeCount, new Integer( realIx ) );
                  rangeCount++;
               }
               else if (realIndices == null)
               {
                  // The first dropped character starts the index list, back-filled with identity
                  // entries for the characters kept so far. For example, matched a, '\0', c gives
                  // the list [0] at real index 1, then [0, 2] with a count of 2; while nothing is
                  // dropped the list stays null.
                  realIndices = new ArrayList<Integer>( rangeCount );
                  for (int rangeIx=0; rangeIx < rangeCount; rangeIx++)
                     realIndices.add( rangeIx, new Integer( rangeIx ) );
               }
            }
         }
         else // There are charFilters but no matches: no charFilters to apply.
            rangeCount = charCount;
      }
      endFilter( realIndices, rangeCount );
      return rangeCount;
   }

   @Override
   protected Object getRange( int rangeIx )
   {
      final int realIndex = getRealIndex( rangeIx );
      // A negative real index yields the '\0' character.
      return new Character( realIndex > -1 ? this.chars.charAt( realIndex ) : '\0' );
   }

   @Override
   public int getTokenLength( int rangeIx )
   {
      return 1;
   }

   @Override
   public int getTokenStart( int rangeIx )
   {
      // Real indices outside the sequence map to its length, so a past-the-end token starts at the
      // end of the text.
      final int length = this.chars.length();
      final int realIndex = getRealIndex( rangeIx );
      return realIndex >= 0 && realIndex < length
                  ? realIndex
                  : length;
   }

   @Override
   public boolean rangesEqual( int thisIx, IRangeComparator otherComparator, int otherIx )
   {
      // The other comparator must also be a CharSequenceCharComparator, or the cast throws
      // ClassCastException; case folding was already done when the arrays were filled.
      if (ranges[thisIx] == ((CharSequenceCharComparator)otherComparator).ranges[otherIx])
         return true;
      return false;
   }

   @Override
   protected boolean rangesEqual(Object thisRange, Object otherRange)
   {
      char thisChar = ((Character)thisRange).charValue();
      char otherChar = ((Character)otherRange).charValue();
      if (getIgnoreCase())
      {
         thisChar = Character.toLowerCase( thisChar );
         otherChar = Character.toLowerCase( otherChar );
      }
      if (thisChar == otherChar)
         return true;
      return false;
   }

}
