package com.garmedor.bin.projection;

import com.garmedor.bin.alignment.AlignmentSegmentType;

/**
 * 对齐坐标映射的单行查询结果。
 */
public record VirtualAlignedRow(
        long virtualRowIndex,
        Long leftByteOffset,
        Long rightByteOffset,
        AlignmentSegmentType segmentType,
        int segmentIndex) {
}
