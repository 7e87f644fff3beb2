package com.garmedor.bin.internal;

import com.garmedor.Msg;
import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.projection.SegmentVirtualProjectionLayer;
import com.garmedor.bin.viewer.BinCanvas;
import com.garmedor.ui.DeltaSummary;
import com.garmedor.ui.DeltaSummaryItem;
import com.garmedor.ui.UIMsg;

import java.util.List;

/**
 * {@link DeltaSummary} for binary comparisons.
 *
 * <p>Populates one {@code Segments} item with the count of changed
 * segments, broken down by delta kind. The three-way flag is derived
 * from the document.
 */
public final class BinDeltaSummary extends DeltaSummary
{
   public BinDeltaSummary(BinDeltaDoc doc)
   {
      // The three-way flag goes to the superclass before any item is added; a null document yields
      // a two-way summary with all counts zero.
      super(doc != null && doc.isThreeWay());

      int added    = 0;
      int deleted  = 0;
      int changed  = 0;

      if (doc != null)
      {
         List<AlignmentSegment> segments = doc.alignmentSegments();
         for (AlignmentSegment seg : segments)
         {
            // Skip segments that occupy no rows.
            long rows = SegmentVirtualProjectionLayer.segmentVirtualRowCount(
                  seg, BinCanvas.BYTES_PER_ROW);
            // Segments with no virtual rows are not counted, so the totals match what the hex
            // panes and overview strip show.
            if (rows <= 0)
            {
               continue;
            }
            switch (seg.type())
            {
               case INSERT   -> added++;
               case DELETE   -> deleted++;
               case MODIFIED -> changed++;
               // EQUAL and REALIGNED segments fall through here and are not counted.
               default -> { }
            }
         }
      }

      DeltaSummaryItem segItem = new DeltaSummaryItem();
      segItem.setName("Segments");
      segItem.setValue(Msg.DeltaKind_added,   added);
      segItem.setValue(Msg.DeltaKind_deleted, deleted);
      segItem.setValue(Msg.DeltaKind_changed, changed);
      // Binary summaries never count unchanged segments, so "same" is always zero.
      segItem.setValue(Msg.DeltaKind_same,    0);
      addItem(segItem);

      setTitle("Binary Comparison");
      setDescription(UIMsg.CompareSummary_description);
   }
}
