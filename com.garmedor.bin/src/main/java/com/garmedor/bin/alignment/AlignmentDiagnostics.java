/*
 * Builds text summaries of a list of alignment segments and tests whether that list records any
 * difference. summarize counts segments by type, summarizeBytes totals byte lengths per side and
 * per type, and hasNonEqual scans for the first segment that is neither EQUAL nor REALIGNED. The
 * class keeps no state, and each method treats a null list as empty.
 */
package com.garmedor.bin.alignment;

import java.util.List;

/**
 * Utility methods for inspecting and summarizing alignment results.
 */
public final class AlignmentDiagnostics {
    private AlignmentDiagnostics() {
    }

    /**
     * Produce a human-readable one-line summary of the alignment segments.
     *
     * <p>Example output:
     * <pre>
     * segments=4 equal=1 modified=1 insert=1 delete=0
     * </pre>
     */
    public static String summarize(List<AlignmentSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            // This empty-case string has no realigned field, which matches the non-empty output
            // whenever no REALIGNED segment is present.
            return "segments=0 equal=0 modified=0 insert=0 delete=0";
        }
        
        int equalCount = 0;
        int modifiedCount = 0;
        int insertCount = 0;
        int deleteCount = 0;
        int realignedCount = 0;
        
        // The switch has no default branch, so a segment whose type is null throws a
        // NullPointerException here.
        for (AlignmentSegment s : segments) {
            switch (s.type()) {
                case EQUAL -> equalCount++;
                case MODIFIED -> modifiedCount++;
                case INSERT -> insertCount++;
                case DELETE -> deleteCount++;
                case REALIGNED -> realignedCount++;
            }
        }
        
        StringBuilder sb = new StringBuilder(64);
        sb.append("segments=").append(segments.size());
        sb.append(" equal=").append(equalCount);
        sb.append(" modified=").append(modifiedCount);
        sb.append(" insert=").append(insertCount);
        sb.append(" delete=").append(deleteCount);
        // The realigned field is appended only when it is nonzero. For example, EQUAL, MODIFIED,
        // INSERT and REALIGNED segments produce "segments=4 equal=1 modified=1 insert=1 delete=0
        // realigned=1".
        if (realignedCount > 0) {
            sb.append(" realigned=").append(realignedCount);
        }
        return sb.toString();
    }

    /**
     * Produce a byte-level summary showing total bytes by category.
     *
     * <p>Example output:
     * <pre>
     * leftBytes=65536 rightBytes=69632 equalBytes=64512 modifiedBytes=1024 insertBytes=4096 deleteBytes=0
     * </pre>
     */
    public static String summarizeBytes(List<AlignmentSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            // Unlike the non-empty output, this string omits the four per-type fields.
            return "leftBytes=0 rightBytes=0";
        }
        
        long leftTotal = 0;
        long rightTotal = 0;
        long equalBytes = 0;
        long modifiedBytes = 0;
        long insertBytes = 0;
        long deleteBytes = 0;
        
        for (AlignmentSegment s : segments) {
            // The side totals include every segment, but REALIGNED has no case below, so the
            // per-type sums can fall short of the totals. INSERT is measured by its right length
            // and every other type by its left length. For example, EQUAL 100/100 plus INSERT 0/20
            // gives leftBytes=100 rightBytes=120 equalBytes=100 insertBytes=20.
            leftTotal += s.leftLength();
            rightTotal += s.rightLength();
            switch (s.type()) {
                case EQUAL -> equalBytes += s.leftLength();
                case MODIFIED -> modifiedBytes += s.leftLength();
                case INSERT -> insertBytes += s.rightLength();
                case DELETE -> deleteBytes += s.leftLength();
            }
        }
        
        return "leftBytes=" + leftTotal + " rightBytes=" + rightTotal +
               " equalBytes=" + equalBytes + " modifiedBytes=" + modifiedBytes +
               " insertBytes=" + insertBytes + " deleteBytes=" + deleteBytes;
    }

    /**
     * Check if the alignment segments contain any segments other than EQUAL or REALIGNED.
     */
    public static boolean hasNonEqual(List<AlignmentSegment> segments) {
        if (segments == null) {
            return false;
        }
        // The method returns on the first MODIFIED, INSERT or DELETE segment, and an empty list
        // yields false.
        for (AlignmentSegment s : segments) {
            if (s.type() != AlignmentSegmentType.EQUAL && 
                s.type() != AlignmentSegmentType.REALIGNED) {
                return true;
            }
        }
        return false;
    }
}
