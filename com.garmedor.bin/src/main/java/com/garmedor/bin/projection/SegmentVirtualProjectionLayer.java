/*
 * Expands alignment segments into virtual rows that are bytesPerRow bytes wide and gives each row
 * a byte offset in each file. segmentVirtualRowCount sets how many rows each segment takes.
 * locateVirtualRow walks the segments adding up those counts, and projectVirtualRow turns the
 * row's place in its segment into byte offsets. project runs this for each row of a clamped
 * viewport. The static helpers are also used by AlignmentCoordinateSpace and the navigation and
 * overview code, so they all share one row numbering.
 */
package com.garmedor.bin.projection;

import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于逻辑对齐段的虚拟投影实现。基础展开规则以对齐段边界为单位：
 * 每个段按自身范围展开为固定字节宽度的虚拟行，INSERT 段仅展开右侧、
 * DELETE 段仅展开左侧。
 */
public final class SegmentVirtualProjectionLayer implements IVirtualProjectionLayer {

    @Override
    public VirtualProjectionResult project(VirtualProjectionRequest request) {
        List<AlignmentSegment> segments = request.segments();
        int bytesPerRow = request.bytesPerRow();
        if (bytesPerRow <= 0) {
            throw new IllegalArgumentException("bytesPerRow must be positive");
        }
        long totalVirtualRows = computeTotalVirtualRows(segments, bytesPerRow);
        List<ProjectedVirtualRow> rows = new ArrayList<>();
        // The viewport is clamped to [0, totalVirtualRows), so an out-of-range request yields an
        // empty row list but still reports the true total.
        long startRow = Math.max(0, request.viewportStartRow());
        long endRow = Math.min(totalVirtualRows, request.viewportEndRow());
        for (long rowIndex = startRow; rowIndex < endRow; rowIndex++) {
            ProjectedVirtualRow row = projectVirtualRow(rowIndex, segments, bytesPerRow);
            if (row != null) {
                rows.add(row);
            }
        }
        return new VirtualProjectionResult(rows, totalVirtualRows);
    }

    /**
     * Loops over every segment on each call; expects a positive bytesPerRow and a non-null list.
     */
    public static long computeTotalVirtualRows(List<AlignmentSegment> segments, int bytesPerRow) {
        long total = 0;
        for (AlignmentSegment segment : segments) {
            total += segmentVirtualRowCount(segment, bytesPerRow);
        }
        return total;
    }

    /**
     * Rows depend only on segment lengths; the default case uses the longer side. Example: a
     * MODIFIED segment with left 40, right 20 and 16 bytes per row takes ceil(40/16) = 3 rows;
     * both lengths zero gives 0 rows.
     */
    public static long segmentVirtualRowCount(AlignmentSegment segment, int bytesPerRow) {
        switch (segment.type()) {
            case INSERT:
                // INSERT 段只按右侧长度展开。
                return segment.rightLength() > 0 ? ceilDiv(segment.rightLength(), bytesPerRow) : 0;
            case DELETE:
                // DELETE 段只按左侧长度展开。
                return segment.leftLength() > 0 ? ceilDiv(segment.leftLength(), bytesPerRow) : 0;
            default:
                // 其余段按左右两侧中较长的一侧展开。
                if (segment.leftLength() > 0 && segment.leftLength() >= segment.rightLength()) {
                    return ceilDiv(segment.leftLength(), bytesPerRow);
                }
                return segment.rightLength() > 0 ? ceilDiv(segment.rightLength(), bytesPerRow) : 0;
        }
    }

    /**
     * 按虚拟行索引定位对应的段及其段内行号（{@link #locateVirtualRow} 的返回结构）。
     *
     * @param segment       命中的对齐段
     * @param rowInSegment  该虚拟行在段内的行索引（0 起，按 bytesPerRow 展开）
     */
    public record Located(AlignmentSegment segment, long rowInSegment) {
    }

    /**
     * 按虚拟行索引定位对应的段及段内行号。
     *
     * @return 定位结果；虚拟行越界返回 {@code null}
     */
    public static Located locateVirtualRow(long virtualRowIndex, List<AlignmentSegment> segments, int bytesPerRow) {
        // Zero-row segments never match, because a row index below the accumulated total would
        // already have matched an earlier segment. project and AlignmentCoordinateSpace check the
        // row range before this is reached.
        long accumulated = 0;
        for (AlignmentSegment segment : segments) {
            long count = segmentVirtualRowCount(segment, bytesPerRow);
            if (virtualRowIndex < accumulated + count) {
                return new Located(segment, virtualRowIndex - accumulated);
            }
            accumulated += count;
        }
        return null;
    }

    public static ProjectedVirtualRow projectVirtualRow(long virtualRowIndex, List<AlignmentSegment> segments, int bytesPerRow) {
        Located located = locateVirtualRow(virtualRowIndex, segments, bytesPerRow);
        if (located == null) {
            return null;
        }
        AlignmentSegment segment = located.segment();
        // Each row in a segment starts bytesPerRow bytes further in; e.g. row 2 at 16 per row is
        // byte 32 of the segment.
        long rowByteOffset = located.rowInSegment() * bytesPerRow;
        Long leftByteOffset = null;
        Long rightByteOffset = null;
        switch (segment.type()) {
            case INSERT:
                if (rowByteOffset < segment.rightLength()) {
                    rightByteOffset = segment.rightStart() + rowByteOffset;
                }
                break;
            case DELETE:
                if (rowByteOffset < segment.leftLength()) {
                    leftByteOffset = segment.leftStart() + rowByteOffset;
                }
                break;
            // A side gets an offset only while the row is within that side's length. With left 40,
            // right 20 and 16 per row, row 2 (byte 32) has a left offset but a null right offset.
            default:
                if (rowByteOffset < segment.leftLength()) {
                    leftByteOffset = segment.leftStart() + rowByteOffset;
                }
                if (rowByteOffset < segment.rightLength()) {
                    rightByteOffset = segment.rightStart() + rowByteOffset;
                }
                break;
        }
        // Null only when neither side has a byte at this row.
        if (leftByteOffset == null && rightByteOffset == null) {
            return null;
        }
        return new ProjectedVirtualRow(virtualRowIndex, leftByteOffset, rightByteOffset, segment.type());
    }

    /**
     * Same ceiling division as in AlignmentCoordinateSpace: (value + divisor - 1) / divisor.
     */
    private static long ceilDiv(long value, int divisor) {
        return (value + divisor - 1) / divisor;
    }
}
