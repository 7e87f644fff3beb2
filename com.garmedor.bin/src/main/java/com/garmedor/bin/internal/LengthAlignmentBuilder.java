package com.garmedor.bin.internal;

import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Alignment based only on the lengths of the two inputs.
 *
 * <p>Produces prefix aligned + tail DELETE/INSERT with no {@link AlignmentSegmentType#MODIFIED}
 * segments.</p>
 */
public final class LengthAlignmentBuilder
{
   private LengthAlignmentBuilder()
   {
      // not instantiated
   }

   /**
    * Builds length-based segments for two streams of known sizes.
    *
    * @param leftSize length of the left stream in bytes
    * @param rightSize length of the right stream in bytes
    * @return immutable segment list (may be empty if both sides are zero-length)
    */
   public static List<AlignmentSegment> alignByLength(long leftSize, long rightSize)
   {
      // Negative sizes are rejected before any segment is built.
      if (leftSize < 0 || rightSize < 0)
      {
         throw new IllegalArgumentException("negative stream size");
      }
      if (leftSize == 0 && rightSize == 0)
      {
         return Collections.emptyList();
      }

      if (leftSize == rightSize)
      {
         // Same lengths give one EQUAL segment covering both inputs, with no comparison of
         // content.
         return List.of(new AlignmentSegment(0, 0, leftSize, rightSize, AlignmentSegmentType.EQUAL));
      }

      // Example: sizes 10 and 14 give EQUAL(0,0,10,10) and then INSERT(10,10,0,4).
      long common = Math.min(leftSize, rightSize);
      List<AlignmentSegment> list = new ArrayList<>(3);
      if (common > 0)
      {
         list.add(new AlignmentSegment(0, 0, common, common, AlignmentSegmentType.EQUAL));
      }
      if (leftSize > common)
      {
         // The DELETE tail starts at rightSize on the right, which equals common here because the
         // right side is the shorter one.
         list.add(new AlignmentSegment(common, rightSize, leftSize - common, 0, AlignmentSegmentType.DELETE));
      }
      if (rightSize > common)
      {
         // The INSERT tail starts at leftSize on the left, which equals common here because the
         // left side is the shorter one.
         list.add(new AlignmentSegment(leftSize, common, 0, rightSize - common, AlignmentSegmentType.INSERT));
      }
      // The list is copied so callers get an immutable list, matching the empty and single-segment
      // returns.
      return List.copyOf(list);
   }
}
