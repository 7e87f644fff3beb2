package com.garmedor.bin.projection;

/**
 * 对齐虚拟坐标空间的视口行区间（结束行不含）。
 */
public record AlignmentViewportRange(long startVirtualRow, long endVirtualRow) {
}
