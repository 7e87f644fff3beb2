package com.garmedor.bin.projection;

import com.garmedor.bin.alignment.AlignmentSegment;

import java.util.List;

/**
 * 虚拟投影层的输入：逻辑对齐段集合、视口虚拟行区间、bytesPerRow。
 * 视口按虚拟行索引区间请求，只展开可见范围。
 */
public record VirtualProjectionRequest(
        List<AlignmentSegment> segments,
        long viewportStartRow,
        long viewportEndRow,
        int bytesPerRow) {
}
