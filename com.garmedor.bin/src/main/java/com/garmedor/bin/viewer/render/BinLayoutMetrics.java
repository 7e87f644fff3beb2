package com.garmedor.bin.viewer.render;

/** Column pixel positions computed from font metrics and bytes-per-row. */
public record BinLayoutMetrics(
    int rowHeightPx,
    int charWidthPx,
    int addrDigits,
    int addrX,
    int addrWidthPx,
    int hexX,
    int hexCellWidthPx,
    int asciiX,
    int asciiCharWidthPx,
    int minCanvasWidthPx,
    int bytesPerRow
) {
}
