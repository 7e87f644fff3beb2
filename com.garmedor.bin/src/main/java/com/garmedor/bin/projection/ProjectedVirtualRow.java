package com.garmedor.bin.projection;

import com.garmedor.bin.alignment.AlignmentSegmentType;

/**
 * 单个虚拟输出行的投影结果。
 *
 * @param virtualRowIndex 虚拟行索引（0 起）
 * @param leftByteOffset 左侧字节偏移，该侧无内容时为 null
 * @param rightByteOffset 右侧字节偏移，该侧无内容时为 null
 * @param segmentType 所属段的对齐类型
 */
public record ProjectedVirtualRow(
        long virtualRowIndex,
        Long leftByteOffset,
        Long rightByteOffset,
        AlignmentSegmentType segmentType) {
}
