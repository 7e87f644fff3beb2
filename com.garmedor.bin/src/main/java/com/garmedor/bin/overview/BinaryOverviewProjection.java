/*
 * Turns the alignment segments into overview-bar markers, one for each changed segment that spans
 * at least one virtual row. Rows are counted with the same rule BinaryNavigationModel uses, so
 * marker positions match diff startRow values.
 */
package com.garmedor.bin.overview;

import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.projection.SegmentVirtualProjectionLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 把对齐段转换为概览栏差异标记：仅保留 MODIFIED/INSERT/DELETE，其余类型跳过。
 */
public final class BinaryOverviewProjection {

    /**
     * Static helpers only; no instances.
     */
    private BinaryOverviewProjection() {
    }

    /**
     * 把对齐段序列转换为概览标记。startRow 按 bytesPerRow 展开的虚拟行累计计算。
     */
    public static List<BinaryOverviewMarker> project(List<AlignmentSegment> segments, int bytesPerRow) {
        if (segments == null || segments.isEmpty()) {
            // Returns an immutable empty list here, while the non-empty path returns a mutable
            // ArrayList.
            return List.of();
        }
        List<BinaryOverviewMarker> markers = new ArrayList<>();
        long row = 0;
        for (AlignmentSegment segment : segments) {
            long count = SegmentVirtualProjectionLayer.segmentVirtualRowCount(segment, bytesPerRow);
            // A zero-row segment would add nothing to the running row, so skipping it keeps
            // positions correct.
            if (count <= 0) {
                continue;
            }
            // 仅保留 MODIFIED/INSERT/DELETE。
            AlignmentSegmentType type = segment.type();
            if (type == AlignmentSegmentType.MODIFIED
                    || type == AlignmentSegmentType.INSERT
                    || type == AlignmentSegmentType.DELETE) {
                markers.add(new BinaryOverviewMarker(row, count, type));
            }
            // Unchanged segments also advance the row, so markers sit at their true place in the
            // full virtual row space.
            row += count;
        }
        return markers;
    }
}
