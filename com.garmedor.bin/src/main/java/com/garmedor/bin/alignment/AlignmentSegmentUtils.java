package com.garmedor.bin.alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for manipulating alignment segments.
 */
public final class AlignmentSegmentUtils {
    private AlignmentSegmentUtils() {
    }

    /**
     * Merge contiguous segments of the same type.
     * <p>
     * This reduces the number of segments by combining consecutive segments
     * that have the same type and are contiguous in both left and right sources.
     *
     * @param segments the segments to merge (must be in left-position order)
     * @return merged segments
     */
    public static List<AlignmentSegment> mergeContiguousSegments(List<AlignmentSegment> segments) {
        // An empty input gives a fresh mutable list, never the caller's own list.
        if (segments.isEmpty()) {
            return new ArrayList<>();
        }
        
        List<AlignmentSegment> merged = new ArrayList<>();
        AlignmentSegment current = segments.get(0);
        
        for (int i = 1; i < segments.size(); i++) {
            AlignmentSegment next = segments.get(i);
            
            // Both sides must join with no gap; an INSERT followed by a DELETE at matching offsets
            // stays split because the types differ.
            boolean leftContiguous = current.leftStart() + current.leftLength() == next.leftStart();
            boolean rightContiguous = current.rightStart() + current.rightLength() == next.rightStart();
            boolean sameType = current.type() == next.type();
            
            if (sameType && leftContiguous && rightContiguous) {
                // Example: EQUAL(0,0,4,4) then EQUAL(4,4,6,6) becomes EQUAL(0,0,10,10).
                current = current.withLengths(
                    current.leftLength() + next.leftLength(),
                    current.rightLength() + next.rightLength()
                );
            } else {
                merged.add(current);
                current = next;
            }
        }
        
        // The last pending run is never added inside the loop, so it is flushed here.
        merged.add(current);
        return merged;
    }

    /**
     * Clip alignment segments to a specific viewport range in the left source.
     * <p>
     * Returns only the portions of segments that overlap with the viewport [viewportStart, viewportEnd).
     *
     * @param segments the segments to clip
     * @param viewportStart start of the viewport in left source
     * @param viewportEnd end of the viewport in left source (exclusive)
     * @return clipped segments; empty if no overlap
     */
    public static List<AlignmentSegment> clipSegmentsToLeftViewport(
            List<AlignmentSegment> segments,
            long viewportStart,
            long viewportEnd) {
        List<AlignmentSegment> clipped = new ArrayList<>();
        
        // An empty or reversed viewport returns an empty mutable list without reading the
        // segments.
        if (viewportEnd <= viewportStart) {
            return clipped; // Empty or invalid viewport
        }
        
        for (AlignmentSegment segment : segments) {
            // Segments with left bytes are checked against their left interval;
            // INSERT segments have an empty left interval, so their left position is used
            long segLeftEnd = segment.leftStart() + segment.leftLength();
            
            // Determine which side to use for viewport overlap check
            if (segment.leftLength() > 0) {
                // Segment has left coverage, use left for overlap
                if (segLeftEnd <= viewportStart || segment.leftStart() >= viewportEnd) {
                    continue; // No overlap
                }
                
                // Example: segment left 10..30, right start 100, viewport 20..25 gives left 20,
                // right 110, length 5.
                long clipStart = Math.max(segment.leftStart(), viewportStart);
                long clipEnd = Math.min(segLeftEnd, viewportEnd);
                long clipLength = clipEnd - clipStart;
                
                // The right start shifts by the same amount the left start was clipped.
                clipped.add(new AlignmentSegment(
                    clipStart,
                    segment.rightStart() + (clipStart - segment.leftStart()),
                    clipLength,
                    // Right length limited to the remaining right bytes and the clipped length
                    Math.max(0L, Math.min(segment.rightLength() - (clipStart - segment.leftStart()), clipEnd - clipStart)),
                    segment.type(),
                    segment.confidence(),
                    segment.metadata()
                ));
            } else if (segment.type() == AlignmentSegmentType.INSERT && segment.rightLength() > 0) {
                // INSERT segment with no left coverage: check if it falls in left viewport
                // A zero-width insertion at position P is in a viewport [start, end) if start <= P < end
                if (segment.leftStart() >= viewportStart && segment.leftStart() < viewportEnd) {
                    // Zero-width insertions are kept whole, with no right-side clipping; other
                    // zero-left segments are dropped.
                    clipped.add(segment); // Include as-is
                }
            }
        }
        
        return clipped;
    }

    /**
     * Classify a segment as EQUAL or MODIFIED based on content overlap.
     * <p>
     * Compares overlapping regions of two byte chunks positionally.
     * If the positional overlap matches byte-for-byte, classifies as EQUAL; otherwise MODIFIED.
     *
     * @param left left byte chunk (may be shorter than right)
     * @param right right byte chunk (may be shorter than left)
     * @return EQUAL if positional overlap matches; MODIFIED otherwise
     */
    public static AlignmentSegmentType classifyPositionalOverlap(byte[] left, byte[] right) {
        int overlapLen = Math.min(left.length, right.length);
        // If either chunk is empty there is nothing to compare, so the result is EQUAL.
        if (overlapLen == 0) {
            return AlignmentSegmentType.EQUAL;
        }
        
        for (int i = 0; i < overlapLen; i++) {
            if (left[i] != right[i]) {
                return AlignmentSegmentType.MODIFIED;
            }
        }
        
        return AlignmentSegmentType.EQUAL;
    }
}
