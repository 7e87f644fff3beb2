package com.garmedor.bin.alignment;

/**
 * Type of an alignment segment, describing how a range in the left source
 * relates to a range in the right source.
 */
public enum AlignmentSegmentType {
    /** Both left and right ranges are byte-for-byte identical. */
    EQUAL,

    /** Left and right ranges have the same length but differ in bytes. */
    MODIFIED,

    /** Bytes exist in right but not in left (or left range is empty). */
    INSERT,

    /** Bytes exist in left but not in right (or right range is empty). */
    DELETE,

    /** A range that was realigned. */
    REALIGNED
}
