package com.garmedor.bin.overview;

import com.garmedor.bin.alignment.AlignmentSegmentType;

/**
 * 概览栏差异标记：起始虚拟行、行数与段类型。
 */
public record BinaryOverviewMarker(
        long startRow,
        long rowCount,
        AlignmentSegmentType type) {
}
