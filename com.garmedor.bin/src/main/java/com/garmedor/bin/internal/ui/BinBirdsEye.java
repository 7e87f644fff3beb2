package com.garmedor.bin.internal.ui;

import com.garmedor.Relation;
import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.internal.BinDeltaDoc;
import com.garmedor.bin.projection.SegmentVirtualProjectionLayer;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Delta;
import com.garmedor.ui.BirdsEye;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.UIMsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Bird's-Eye / minibar overview for binary comparisons.
 *
 * <p>Maps the segment list of a {@link BinDeltaDoc} onto the overview strip.
 * One {@link Marker} per non-{@link AlignmentSegmentType#EQUAL} segment;
 * adjacent markers that can be merged are coalesced into one rectangle.</p>
 *
 * <p>Click → {@link #select(com.garmedor.Delta)} → {@link BinDeltaView#selectSegment}
 * scrolls the hex panes to the matching segment. The selected marker is
 * drawn with the list background color in {@link #getColor}.</p>
 */
public final class BinBirdsEye extends BirdsEye
{
   /** Bytes per hex row. */
   private static final int BYTES_PER_ROW = 16;

   /** Tracks which {@link AlignmentSegment} list the markers were built from. */
   private volatile List<AlignmentSegment> builtFrom;

   /** Selected marker — drives the {@code listBackground} branch in {@link #getColor}. */
   private BinMarker selectedMarker;

   public BinBirdsEye(Composite parent, BinDeltaView view)
   {
      super(parent, view);
   }

   @Override
   public BinDeltaView view()
   {
      return (BinDeltaView)super.view();
   }

   @Override
   protected List<Marker> createMarkers()
   {
      BinDeltaView view = view();
      IDeltaDoc input = view.getInput();
      if (!(input instanceof BinDeltaDoc doc))
      {
         clearMarkers();
         return markers;
      }

      List<AlignmentSegment> segs = doc.alignmentSegments();
      // The list is compared by identity, so any new list from the document forces a rebuild even
      // if its contents are equal.
      boolean listChanged = segs != builtFrom;
      if (!shouldRecreateMarkers() && !listChanged)
      {
         return markers;
      }

      clearMarkers();
      builtFrom = segs;
      long totalRows = SegmentVirtualProjectionLayer.computeTotalVirtualRows(
            segs, BYTES_PER_ROW);
      // With no rows there is nothing to draw or select, so the old selection is cleared.
      if (totalRows <= 0)
      {
         selectedMarker = null;
         return markers;
      }

      // scale (rows → pixels), shrinking only when the rows exceed the widget height
      scale = totalRows > height
            ? ((float)height) / totalRows
            : 1f;

      List<Marker> built = new ArrayList<>();
      BinMarker last = null;
      long rowCursor = 0;
      for (AlignmentSegment seg : segs)
      {
         long rows = SegmentVirtualProjectionLayer.segmentVirtualRowCount(seg, BYTES_PER_ROW);
         // EQUAL and empty segments still advance the cursor, so later markers stay at their true
         // row positions.
         if (seg.type() == AlignmentSegmentType.EQUAL || rows <= 0)
         {
            // only difference rectangles are drawn
            rowCursor += rows;
            continue;
         }
         Delta.Kind kind = kindFor(seg.type());
         int y = (int)Math.floor(rowCursor * scale);
         // On a tall file this height can round down to zero pixels.
         int h = (int)Math.floor(rows * scale);
         BinMarker m = new BinMarker(new BinDelta(seg, kind), kind, y, h);
         // Merging keeps the first delta as the primary, which the tooltip and selection lookup
         // use.
         if (last != null && last.canMergeWith(m))
         {
            last.mergeWith(m);
         }
         else
         {
            built.add(m);
            last = m;
         }
         rowCursor += rows;
      }

      markers.addAll(built);
      // re-resolve the selected marker after the segment list rebuild
      if (selectedMarker != null)
      {
         // The selection is matched by position and type, not identity, so it survives a rebuild
         // from a new but equivalent list; if nothing matches it becomes null.
         selectedMarker = findMarkerFor(selectedMarker.primary().segment);
      }
      return markers;
   }

   @Override
   protected Color getColor(Marker marker, DeltaPart dPart, boolean selected)
   {
      // The cast holds only because createMarkers builds nothing but BinMarker instances.
      Delta.Kind kind = ((BinMarker)marker).kind();
      if (!selected)
      {
         return view().deltaColor().colorFor(kind, dPart);
      }
      // A selected marker gets a list-background fill and a border taken from its own delta color,
      // which makes it stand out from the other markers.
      if (dPart == DeltaPart.BG)
      {
         return DeltaColor.getListBackgroundSystemColor();
      }
      Color bg = view().deltaColor().colorFor(kind, DeltaPart.BG);
      return view().deltaColor().borderColorFromBgColor(bg);
   }

   @Override
   protected boolean isMarkerSelected(Marker marker)
   {
      return marker == selectedMarker;
   }

   @Override
   protected void select(com.garmedor.Delta delta)
   {
      BinDelta bd = (BinDelta)delta;
      // Selection goes through the view, which scrolls the panes; the marker highlight follows
      // through highlightSegment.
      view().selectSegment(bd.segment, true);
   }

   private BinMarker findMarkerFor(AlignmentSegment segment)
   {
      for (Marker m : markers)
      {
         if (((BinMarker)m).containsSegment(segment))
         {
            return (BinMarker)m;
         }
      }
      return null;
   }

   /**
    * Compares the positions, lengths and type of a delta with a segment.
    */
   static boolean segmentsMatch(BinDelta delta, AlignmentSegment segment)
   {
      return delta.leftStart   == segment.leftStart()
         && delta.rightStart  == segment.rightStart()
         && delta.leftLength  == segment.leftLength()
         && delta.rightLength == segment.rightLength()
         && delta.type        == segment.type();
   }

   /**
    * Segments count as the same when their positions, lengths and type match, whether or not they
    * are the same object.
    */
   static boolean segmentsMatch(AlignmentSegment a, AlignmentSegment b)
   {
      return a.leftStart()   == b.leftStart()
          && a.rightStart()  == b.rightStart()
          && a.leftLength()  == b.leftLength()
          && a.rightLength() == b.rightLength()
          && a.type()        == b.type();
   }

   @Override
   protected String getToolTipText(Event e, Color[] clrBg)
   {
      Marker m = hitTest(e.y);
      if (m == null)
      {
         return UIMsg.BirdsEye_toolTip;
      }
      // The tooltip background uses the unselected fill color, even when the marker is selected.
      clrBg[0] = getColor(m, DeltaPart.BG, false);
      // A merged marker describes only its first segment.
      BinDelta bd = ((BinMarker)m).primary();
      StringBuilder sb = new StringBuilder();
      sb.append(bd.type)
        .append("  L@0x").append(Long.toHexString(bd.leftStart))
        .append(" (").append(bd.leftLength).append("B)")
        .append("  R@0x").append(Long.toHexString(bd.rightStart))
        .append(" (").append(bd.rightLength).append("B)");
      return sb.toString();
   }

   void highlightSegment(AlignmentSegment segment)
   {
      // EQUAL segments never have markers, so selecting one clears the highlight.
      if (segment == null || segment.type() == AlignmentSegmentType.EQUAL)
      {
         selectedMarker = null;
         redraw();
         return;
      }
      selectedMarker = findMarkerFor(segment);
      redraw();
   }

   static Delta.Kind kindFor(AlignmentSegmentType type)
   {
      // The switch has no default branch, so a new segment type will not compile until it is
      // mapped here.
      return (switch (type)
      {
         case EQUAL      -> Delta.Kind.SAME;
         case MODIFIED   -> Delta.Kind.CHANGED;
         case INSERT     -> Delta.Kind.ADDED;
         case DELETE     -> Delta.Kind.DELETED;
         // REALIGNED is shown as a change.
         case REALIGNED  -> Delta.Kind.CHANGED;
      });
   }

   /** Marker bound to a primary delta, plus the deltas merged into it via {@link Marker#mergeWith}. */
   private final class BinMarker extends Marker
   {
      private final Delta.Kind kind;
      private final List<BinDelta> segments = new ArrayList<>();

      BinMarker(BinDelta binDelta, Delta.Kind kind, int y, int height)
      {
         super(y, height);
         this.kind = kind;
         delta = binDelta;
         segments.add(binDelta);
      }

      Delta.Kind kind()
      {
         return kind;
      }

      BinDelta primary()
      {
         return segments.get(0);
      }

      boolean containsSegment(AlignmentSegment seg)
      {
         for (BinDelta bd : segments)
         {
            if (BinBirdsEye.segmentsMatch(bd, seg))
            {
               return true;
            }
         }
         return false;
      }

      @Override
      public boolean containsDelta(com.garmedor.Delta d)
      {
         if (d instanceof BinDelta bd)
         {
            return containsSegment(bd.segment);
         }
         // Other delta types fall back to an equals check against the wrapped deltas.
         return segments.contains(d);
      }

      @Override
      public void dispose()
      {
         segments.clear();
      }

      @Override
      public boolean isUpToDate()
      {
         // markers are rebuilt in createMarkers()
         return true;
      }

      @Override
      public void mergeWith(Marker m)
      {
         super.mergeWith(m);
         // Every marker merged in must wrap a BinDelta, or this cast fails.
         segments.add((BinDelta)m.delta());
      }
   }

   /**
    * Lightweight delta wrapping a single {@link AlignmentSegment}.
    * Hover and matching use the geometric tuple, not delta identity.
    */
   static final class BinDelta extends com.garmedor.Delta
   {
      final AlignmentSegment segment;
      /**
       * The fields are copied once at construction, so matching uses the values of the segment as
       * they were then.
       */
      final long leftStart;
      final long rightStart;
      final long leftLength;
      final long rightLength;
      final AlignmentSegmentType type;

      BinDelta(AlignmentSegment seg, Delta.Kind kind)
      {
         super(Relation.REF_ONE, kind);
         this.segment     = seg;
         this.leftStart   = seg.leftStart();
         this.rightStart  = seg.rightStart();
         this.leftLength  = seg.leftLength();
         this.rightLength = seg.rightLength();
         this.type        = seg.type();
      }
   }
}
