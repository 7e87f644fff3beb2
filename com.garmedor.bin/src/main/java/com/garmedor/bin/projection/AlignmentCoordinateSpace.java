/*
 * Builds a two-way map between virtual rows and byte offsets in each file from one fixed list of
 * alignment segments. The constructor assigns each segment that spans rows a contiguous virtual
 * row range. It also builds per-side byte spans sorted by start offset, so both directions can use
 * binary search. Row-to-offset lookups locate the entry for its segment index and delegate byte
 * arithmetic to SegmentVirtualProjectionLayer. The scroll and viewport helpers turn pixel
 * positions into row ranges, and row ranges into file byte ranges.
 */
package com.garmedor.bin.projection;

import com.garmedor.bin.alignment.AlignmentSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于 AlignmentSegment 列表构建的虚拟行↔字节偏移双向映射模型。
 * 只依赖对齐段的字节偏移与长度。
 */
public final class AlignmentCoordinateSpace {
    /**
     * Half-open byte interval: start included, end excluded.
     */
    public record ByteRange(long start, long end) {}

    private final List<AlignmentSegment> segments;
    private final int bytesPerRow;
    /**
     * Sum over all segments, computed once at construction.
     */
    private final long totalVirtualRows;
    /**
     * Only segments with at least one row, in list order with ascending contiguous row starts;
     * findSegmentEntryForVirtualRow relies on this ordering.
     */
    private final List<IndexedSegmentEntry> segmentEntries;
    /**
     * Byte spans on one side, sorted by byteStart; segments with no bytes on that side have no
     * span.
     */
    private final List<OffsetSpanEntry> leftOffsetSpans;
    private final List<OffsetSpanEntry> rightOffsetSpans;

    /**
     * Pairs a segment with its index in the constructor's list and its virtual row range.
     */
    private static final class IndexedSegmentEntry {
        final int segmentIndex;
        final AlignmentSegment segment;
        final long virtualRowStart;
        final long virtualRowCount;

        IndexedSegmentEntry(int segmentIndex, AlignmentSegment segment, long virtualRowStart, long virtualRowCount) {
            this.segmentIndex = segmentIndex;
            this.segment = segment;
            this.virtualRowStart = virtualRowStart;
            this.virtualRowCount = virtualRowCount;
        }
    }

    /**
     * A side's byte interval [byteStart, byteEnd) and the virtual row where its segment begins.
     */
    private static final class OffsetSpanEntry {
        final long byteStart;
        final long byteEnd;
        final long virtualRowStart;
        final int segmentIndex;

        OffsetSpanEntry(long byteStart, long byteEnd, long virtualRowStart, int segmentIndex) {
            this.byteStart = byteStart;
            this.byteEnd = byteEnd;
            this.virtualRowStart = virtualRowStart;
            this.segmentIndex = segmentIndex;
        }
    }

    public AlignmentCoordinateSpace(List<AlignmentSegment> segments, int bytesPerRow) {
        // A zero or negative width would break the ceiling divisions and the offset-to-row
        // division.
        if (bytesPerRow <= 0) {
            throw new IllegalArgumentException("bytesPerRow must be positive");
        }
        this.segments = segments;
        this.bytesPerRow = bytesPerRow;
        // Zero-row segments add nothing, so this total equals the sum of entry row counts built
        // below.
        this.totalVirtualRows = SegmentVirtualProjectionLayer.computeTotalVirtualRows(segments, bytesPerRow);

        List<IndexedSegmentEntry> entries = new ArrayList<>();
        long virtualRowCursor = 0;
        for (int segmentIndex = 0; segmentIndex < segments.size(); segmentIndex++) {
            AlignmentSegment segment = segments.get(segmentIndex);
            long virtualRowCount = SegmentVirtualProjectionLayer.segmentVirtualRowCount(segment, bytesPerRow);
            if (virtualRowCount <= 0) {
                // Skipped segments keep their original index in later entries, so segmentIndex
                // refers to the caller's list, not to entries.
                continue;
            }
            entries.add(new IndexedSegmentEntry(segmentIndex, segment, virtualRowCursor, virtualRowCount));
            virtualRowCursor += virtualRowCount;
        }
        this.segmentEntries = entries;

        this.leftOffsetSpans = buildOffsetSpans(entries, AlignmentPaneSide.LEFT);
        this.rightOffsetSpans = buildOffsetSpans(entries, AlignmentPaneSide.RIGHT);
    }

    public List<AlignmentSegment> segments() {
        return segments;
    }

    public int bytesPerRow() {
        return bytesPerRow;
    }

    public long totalVirtualRows() {
        return totalVirtualRows;
    }

    public VirtualAlignedRow getOffsetsForVirtualRow(long virtualRowIndex) {
        if (virtualRowIndex < 0 || virtualRowIndex >= totalVirtualRows) {
            return null;
        }
        // The entry is used only for segmentIndex; the offsets come from projectVirtualRow, which
        // walks the segments again.
        IndexedSegmentEntry entry = findSegmentEntryForVirtualRow(virtualRowIndex);
        if (entry == null) {
            return null;
        }
        ProjectedVirtualRow projected = SegmentVirtualProjectionLayer.projectVirtualRow(virtualRowIndex, segments, bytesPerRow);
        if (projected == null) {
            return null;
        }
        return new VirtualAlignedRow(
                virtualRowIndex,
                projected.leftByteOffset(),
                projected.rightByteOffset(),
                projected.segmentType(),
                entry.segmentIndex);
    }

    public Long getVirtualRowForLeftOffset(long offset) {
        return getVirtualRowForOffset(AlignmentPaneSide.LEFT, offset);
    }

    public Long getVirtualRowForRightOffset(long offset) {
        return getVirtualRowForOffset(AlignmentPaneSide.RIGHT, offset);
    }

    /**
     * Returns null for a negative offset or an offset no segment covers on that side. Otherwise
     * the row is the span's first row plus whole rows into the span, e.g. byteStart 100,
     * virtualRowStart 7, bytesPerRow 16, offset 137: delta 37 gives row 9.
     */
    public Long getVirtualRowForOffset(AlignmentPaneSide side, long offset) {
        if (offset < 0) {
            return null;
        }
        List<OffsetSpanEntry> spans = side == AlignmentPaneSide.LEFT ? leftOffsetSpans : rightOffsetSpans;
        OffsetSpanEntry span = findOffsetSpan(spans, offset);
        if (span == null) {
            return null;
        }
        if (offset >= span.byteEnd) {
            long lastRowInSpan = span.virtualRowStart + Math.max(0, ceilDiv(span.byteEnd - span.byteStart, bytesPerRow) - 1);
            return Math.min(lastRowInSpan, totalVirtualRows - 1);
        }
        long delta = offset - span.byteStart;
        return span.virtualRowStart + (delta / bytesPerRow);
    }

    /**
     * Bounds are clamped to [0, totalVirtualRows) and the end is exclusive; rows with no
     * projection are left out, so the result can be shorter than the range.
     */
    public List<VirtualAlignedRow> getVirtualRowsForRange(long startVirtualRow, long endVirtualRow) {
        long start = Math.max(0, startVirtualRow);
        long end = Math.min(totalVirtualRows, endVirtualRow);
        List<VirtualAlignedRow> rows = new ArrayList<>();
        for (long virtualRowIndex = start; virtualRowIndex < end; virtualRowIndex++) {
            VirtualAlignedRow row = getOffsetsForVirtualRow(virtualRowIndex);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Returns null outside the row range or when the chosen side has no bytes in that row, such as
     * the left side of an INSERT.
     */
    public Long getByteOffsetForVirtualRow(long virtualRowIndex, AlignmentPaneSide side) {
        VirtualAlignedRow row = getOffsetsForVirtualRow(virtualRowIndex);
        if (row == null) {
            return null;
        }
        return side == AlignmentPaneSide.LEFT ? row.leftByteOffset() : row.rightByteOffset();
    }

    /**
     * Uses floor, so a partly visible row counts as the top row, e.g. 59 px at 20 px rows gives
     * row 2.
     */
    public long virtualRowFromScrollTop(double scrollTopPx, double rowHeightPx) {
        if (rowHeightPx <= 0) {
            throw new IllegalArgumentException("rowHeightPx must be positive");
        }
        return (long) Math.floor(scrollTopPx / rowHeightPx);
    }

    public double scrollTopForVirtualRow(long virtualRowIndex, double rowHeightPx) {
        return virtualRowIndex * rowHeightPx;
    }

    public double totalScrollHeightPx(double rowHeightPx) {
        return totalVirtualRows * rowHeightPx;
    }

    /**
     * Example: scrollTop 100, clientHeight 300, row height 20 gives start 5 and end
     * floor(400/20)+1 = 21, capped at totalVirtualRows. Taking at least one row height keeps the
     * range non-empty when the client height is zero.
     */
    public AlignmentViewportRange getViewportRange(double scrollTopPx, double clientHeightPx, double rowHeightPx) {
        long startVirtualRow = virtualRowFromScrollTop(scrollTopPx, rowHeightPx);
        long endVirtualRow = Math.min(totalVirtualRows,
                virtualRowFromScrollTop(scrollTopPx + Math.max(clientHeightPx, rowHeightPx), rowHeightPx) + 1);
        return new AlignmentViewportRange(startVirtualRow, endVirtualRow);
    }

    /**
     * Returns null when no row in the viewport has a byte on that side. Each row is taken as a
     * full bytesPerRow wide, so rows at offsets 0 and 16 with width 16 give [0, 32).
     */
    public ByteRange getFileByteRangeForViewport(AlignmentPaneSide side, AlignmentViewportRange viewport) {
        long minByte = Long.MAX_VALUE;
        long maxByte = -1;
        boolean any = false;
        for (long vr = viewport.startVirtualRow(); vr < viewport.endVirtualRow(); vr++) {
            Long offset = getByteOffsetForVirtualRow(vr, side);
            if (offset == null) {
                continue;
            }
            any = true;
            minByte = Math.min(minByte, offset);
            maxByte = Math.max(maxByte, offset + bytesPerRow - 1);
        }
        if (!any) {
            return null;
        }
        return new ByteRange(minByte, maxByte + 1);
    }

    /**
     * Spans are built in row order and then sorted by byte start, since a side's byte order need
     * not follow row order.
     */
    private static List<OffsetSpanEntry> buildOffsetSpans(List<IndexedSegmentEntry> segmentEntries, AlignmentPaneSide side) {
        List<OffsetSpanEntry> spans = new ArrayList<>();
        for (IndexedSegmentEntry entry : segmentEntries) {
            AlignmentSegment segment = entry.segment;
            if (side == AlignmentPaneSide.LEFT) {
                if (segment.leftLength() <= 0) {
                    continue;
                }
                spans.add(new OffsetSpanEntry(segment.leftStart(), segment.leftStart() + segment.leftLength(), entry.virtualRowStart, entry.segmentIndex));
            } else {
                if (segment.rightLength() <= 0) {
                    continue;
                }
                spans.add(new OffsetSpanEntry(segment.rightStart(), segment.rightStart() + segment.rightLength(), entry.virtualRowStart, entry.segmentIndex));
            }
        }
        spans.sort((a, b) -> Long.compare(a.byteStart, b.byteStart));
        return spans;
    }

    /**
     * Binary search over contiguous row ranges: moves left when the row is before the entry and
     * right when it is at or past the entry's end.
     */
    private IndexedSegmentEntry findSegmentEntryForVirtualRow(long virtualRowIndex) {
        int lo = 0;
        int hi = segmentEntries.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            IndexedSegmentEntry entry = segmentEntries.get(mid);
            long entryEnd = entry.virtualRowStart + entry.virtualRowCount;
            if (virtualRowIndex < entry.virtualRowStart) {
                hi = mid - 1;
            } else if (virtualRowIndex >= entryEnd) {
                lo = mid + 1;
            } else {
                return entry;
            }
        }
        return null;
    }

    /**
     * Finds the last span whose byteStart is at or below the offset, then accepts it only if the
     * offset is before its byteEnd. E.g. spans [0,10) and [20,30): offset 25 hits the second,
     * offset 15 returns null.
     */
    private OffsetSpanEntry findOffsetSpan(List<OffsetSpanEntry> spans, long offset) {
        int lo = 0;
        int hi = spans.size() - 1;
        OffsetSpanEntry result = null;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            OffsetSpanEntry span = spans.get(mid);
            if (span.byteStart <= offset) {
                result = span;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        if (result != null && offset < result.byteEnd) {
            return result;
        }
        return null;
    }

    private static long ceilDiv(long value, int divisor) {
        // Rounds up, e.g. 40 bytes at 16 per row gives 55/16 = 3.
        return (value + divisor - 1) / divisor;
    }
}
