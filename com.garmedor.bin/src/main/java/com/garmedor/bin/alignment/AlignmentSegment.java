package com.garmedor.bin.alignment;

import java.util.Map;

/**
 * A contiguous segment in the alignment of two binary data sources.
 * <p>
 * A segment describes how a range in the left source relates to a range
 * in the right source. The ranges may differ in length (e.g., for insertions
 * or deletions) or be equal in length (for modifications or matches).
 *
 * @param leftStart the starting byte offset in the left source
 * @param rightStart the starting byte offset in the right source
 * @param leftLength the number of bytes in the left source (may be 0 for INSERT)
 * @param rightLength the number of bytes in the right source (may be 0 for DELETE)
 * @param type the type of this segment
 * @param confidence optional confidence score for the alignment quality;
 *                   null if not applicable
 * @param metadata optional metadata map for engine-specific information
 */
public record AlignmentSegment(
        long leftStart,
        long rightStart,
        long leftLength,
        long rightLength,
        AlignmentSegmentType type,
        Double confidence,
        Map<String, Object> metadata) {

    /**
     * Convenience constructor without confidence or metadata.
     */
    public AlignmentSegment(
            long leftStart,
            long rightStart,
            long leftLength,
            long rightLength,
            AlignmentSegmentType type) {
        // Both optional fields become null, so callers reading confidence or metadata must handle
        // null.
        this(leftStart, rightStart, leftLength, rightLength, type, null, null);
    }

    /**
     * Convenience constructor without metadata.
     */
    public AlignmentSegment(
            long leftStart,
            long rightStart,
            long leftLength,
            long rightLength,
            AlignmentSegmentType type,
            Double confidence) {
        this(leftStart, rightStart, leftLength, rightLength, type, confidence, null);
    }

    /**
     * Create a new segment with updated lengths, preserving other fields.
     */
    public AlignmentSegment withLengths(long newLeftLength, long newRightLength) {
        // Starts, type, confidence and metadata carry over unchanged, so the metadata map is
        // shared with the source segment.
        return new AlignmentSegment(
            leftStart, 
            rightStart, 
            newLeftLength, 
            newRightLength, 
            type, 
            confidence, 
            metadata
        );
    }
}
