package com.garmedor.bin.projection;

import java.util.List;

/**
 * 虚拟投影层的输出：视口内的虚拟行投影结果以及总虚拟行数。
 */
public record VirtualProjectionResult(
        List<ProjectedVirtualRow> rows,
        long totalVirtualRows) {
}
