/*
 * Maps between virtual rows, pixel positions and scrollbar units for the binary viewer. The owner
 * supplies the total row count, the client size and the row height, and scrollTopRow is the one
 * piece of scroll state, re-clamped whenever the row count shrinks. Visible and prefetch row
 * ranges come from scrollTopRow plus the number of rows that fit the client height, and rowToY and
 * yToRow convert pixels relative to that top row. Byte offsets split into row and column by the
 * metrics' bytesPerRow, and hit tests and cell bounds use the metrics' hex and ASCII strip origins
 * and cell widths.
 */
package com.garmedor.bin.viewer;

import com.garmedor.bin.viewer.render.BinLayoutMetrics;

/**
 * Vertical scroll and virtual row mapping for binary viewer.
 * Uses a scaled scroll model when the virtual row count exceeds the int range of the scrollbar.
 */
public final class BinViewport {

	/** Hex + ASCII cell bounds for one byte (same row). */
	public record OffsetBounds(CellBounds hex, CellBounds ascii) { }

	/** Pixel bounds of the glyph cell(s) for a byte, in control client coordinates. */
	public record CellBounds(int x, int y, int width, int height) {
		/**
		 * Overlap test against a canvas whose origin is 0,0: a cell partly scrolled off the top,
		 * with a negative y but y + height > 0, still counts as visible.
		 */
		public boolean isVisible(int canvasWidth, int canvasHeight) {
			return x < canvasWidth && y < canvasHeight && x + width > 0 && y + height > 0;
		}
	}

	private static final int DEFAULT_ROW_HEIGHT = 16;

	/**
	 * Never negative; it sets the clamp range of scrollTopRow and decides whether scaled scrollbar
	 * mapping is used.
	 */
	private long totalVirtualRows = 0;
	private int clientWidthPx = 0;
	private int clientHeightPx = 0;
	private int rowHeightPx = DEFAULT_ROW_HEIGHT;
	/**
	 * First virtual row drawn at y = 0; the setters keep it within [0, maxScrollTopRow()].
	 */
	private long scrollTopRow = 0;

	public void setTotalVirtualRows(long total) {
		this.totalVirtualRows = Math.max(0, total);
		// Shrinking the row count pulls the top row back into range, e.g. a top row of 500 with a
		// new total of 100 becomes 99.
		this.scrollTopRow = Math.min(scrollTopRow, maxScrollTopRow());
	}

	public long getTotalVirtualRows() {
		return totalVirtualRows;
	}

	/**
	 * Only the derived row counts depend on client size; scrollTopRow is not re-clamped here
	 * because its bound depends on the total rows alone.
	 */
	public void setClientSize(int widthPx, int heightPx) {
		this.clientWidthPx = Math.max(0, widthPx);
		this.clientHeightPx = Math.max(0, heightPx);
	}

	public void setRowHeightPx(int rowH) {
		// Non-positive heights fall back to 16 px, so the divisions below see a positive divisor.
		this.rowHeightPx = rowH > 0 ? rowH : DEFAULT_ROW_HEIGHT;
	}

	public int getRowHeightPx() {
		return rowHeightPx;
	}

	public int getClientHeightPx() {
		return clientHeightPx;
	}

	public int getClientWidthPx() {
		return clientWidthPx;
	}

	public int getFullyVisibleRowCount() {
		if (rowHeightPx <= 0) return 0;
		// Floor division: a 100 px client with 16 px rows gives 6 fully visible rows.
		return clientHeightPx / rowHeightPx;
	}

	/** Rows that intersect the viewport (last row may be partially clipped). */
	public int getVisibleRowCount() {
		if (rowHeightPx <= 0) return 0;
		// Ceiling division: 100 px with 16 px rows gives 7, which counts the clipped seventh row.
		return (clientHeightPx + rowHeightPx - 1) / rowHeightPx;
	}

	public long getScrollTopRow() {
		return scrollTopRow;
	}

	/** Sets scrollTopRow, clamped to [0, max(0, totalVirtualRows-1)]. Returns true if value changed. */
	public boolean setScrollTopRow(long row) {
		long clamped = Math.max(0, Math.min(row, maxScrollTopRow()));
		if (clamped == scrollTopRow) return false;
		scrollTopRow = clamped;
		return true;
	}

	public long maxScrollTopRow() {
		// The last row may be scrolled to the top, leaving blank space below it; with 0 rows the
		// maximum is 0.
		return Math.max(0, totalVirtualRows - 1);
	}

	public long firstVisibleRow() {
		return scrollTopRow;
	}

	public long lastVisibleRowExclusive() {
		// Capped at totalVirtualRows so the range never runs past the data, e.g. top 98, 7 visible
		// rows and 100 total gives 100.
		return Math.min(totalVirtualRows, scrollTopRow + getVisibleRowCount());
	}

	public int rowToY(long row) {
		// Computed in long and saturated to the int range, so far off-screen rows get extreme
		// coordinates instead of wrapping; row 12 with top 10 and 16 px rows gives y 32.
		long diff = (row - scrollTopRow) * (long) rowHeightPx;
		if (diff < Integer.MIN_VALUE) return Integer.MIN_VALUE;
		if (diff > Integer.MAX_VALUE) return Integer.MAX_VALUE;
		return (int) diff;
	}

	public long yToRow(int yPx) {
		if (rowHeightPx <= 0) return scrollTopRow;
		// floorDiv sends negative y to rows above the top: y -1 gives scrollTopRow - 1, where
		// plain division would give scrollTopRow.
		return scrollTopRow + Math.floorDiv(yPx, rowHeightPx);
	}

	/**
	 * Extends the visible range by prefetchRows on each side; the two methods clip the result to
	 * [0, totalVirtualRows).
	 */
	public long requestStartRow(int prefetchRows) {
		return Math.max(0, firstVisibleRow() - prefetchRows);
	}

	public long requestEndRowExclusive(int prefetchRows) {
		return Math.min(totalVirtualRows, lastVisibleRowExclusive() + prefetchRows);
	}

	/** True when totalVirtualRows exceeds int range; use rowToBarSelection/barSelectionToRow mapping for SWT scrollbar. */
	public boolean usesScaledScroll() {
		return totalVirtualRows > Integer.MAX_VALUE;
	}

	public int scrollBarMaximum() {
		// An empty model still reports a maximum of 1, so the scrollbar range is never empty.
		if (totalVirtualRows <= 0) return 1;
		if (usesScaledScroll()) return Integer.MAX_VALUE;
		return (int) totalVirtualRows;
	}

	/** Thumb size in scrollbar units so fully visible row count maps to thumb; scaled mode scales it proportionally. */
	public int scrollBarThumb() {
		int max = scrollBarMaximum();
		if (!usesScaledScroll()) {
			// Unscaled mode: the thumb equals the fully visible row count, at least 1 and at most
			// the maximum.
			return Math.max(1, Math.min(getFullyVisibleRowCount(), max));
		}
		long total = totalVirtualRows;
		long visible = Math.max(1, getFullyVisibleRowCount());
		// The thumb is the visible share of Integer.MAX_VALUE: 40 visible rows out of
		// 4,294,967,294 total gives 20 units, and the product fits in a long.
		int thumb = (int) Math.min(Integer.MAX_VALUE, (long) Integer.MAX_VALUE * visible / total);
		return Math.max(1, Math.min(thumb, max));
	}

	public int scrollBarPageIncrement() {
		return Math.max(1, getFullyVisibleRowCount());
	}

	public int scrollBarIncrement() {
		return 1;
	}

	/** Map virtual row index to scrollbar selection (0..scrollBarMaximum-1). */
	public int rowToBarSelection(long row) {
		if (!usesScaledScroll()) {
			// Unscaled mode: the selection equals the row index, since the count fits in an int.
			return (int) row;
		}
		long total = totalVirtualRows;
		if (total <= 0) return 0;
		// Scaled mode maps the row proportionally, so row total/2 lands near Integer.MAX_VALUE/2.
		return (int) Math.round((double) row / total * 2147483647.0);
	}

	/** Map scrollbar selection to virtual row index. */
	public long barSelectionToRow(int sel) {
		if (!usesScaledScroll()) {
			return sel;
		}
		// Inverse of rowToBarSelection; floor followed by min keeps the result at most
		// totalVirtualRows - 1, even for sel = Integer.MAX_VALUE, where the product equals the
		// total.
		return Math.min(totalVirtualRows - 1, (long) Math.floor(sel / 2147483647.0 * totalVirtualRows));
	}

	/**
	 * Returns byte column index (0..bytesPerRow-1) when x is in hex strip or ascii strip, or -1.
	 */
	public static int hitTestByteInRow(int x, BinLayoutMetrics metrics) {
		// Checks the hex strip first, then the ASCII strip; the column is (x - strip origin) /
		// cell width, e.g. hexX 80, cell width 24 and x 130 give column 2.
		int bpr = metrics.bytesPerRow();
		int hexX = metrics.hexX();
		int cellW = metrics.hexCellWidthPx();
		if (x >= hexX && x < hexX + bpr * cellW) {
			return Math.min(bpr - 1, (x - hexX) / cellW);
		}
		int asciiX = metrics.asciiX();
		int asciiCW = metrics.asciiCharWidthPx();
		if (x >= asciiX && x < asciiX + bpr * asciiCW) {
			return Math.min(bpr - 1, (x - asciiX) / asciiCW);
		}
		return -1;
	}

	public long pointToOffset(int x, int y, BinLayoutMetrics metrics) {
		// Points above the first row clamp to row 0 and points below the data clamp to the last
		// row, so a press maps to an existing row.
		long virtualRow = Math.max(0, yToRow(y));
		if (totalVirtualRows > 0) {
			virtualRow = Math.min(virtualRow, totalVirtualRows - 1);
		}
		int byteInRow = hitTestByteInRow(x, metrics);
		// A click outside both strips resolves to the row's first byte; the offset is row *
		// bytesPerRow + column.
		if (byteInRow < 0) byteInRow = 0;
		return virtualRow * metrics.bytesPerRow() + byteInRow;
	}

	public CellBounds hexCellBoundsAtVirtualRow(long virtualRow, int byteInRow, BinLayoutMetrics metrics) {
		int y = rowToY(virtualRow);
		// The caller gives row and column directly; y comes from this viewport's row height, while
		// width and height come from the metrics.
		int x = metrics.hexX() + byteInRow * metrics.hexCellWidthPx();
		return new CellBounds(x, y, metrics.hexCellWidthPx(), metrics.rowHeightPx());
	}

	public CellBounds asciiCellBoundsAtVirtualRow(long virtualRow, int byteInRow, BinLayoutMetrics metrics) {
		int y = rowToY(virtualRow);
		int x = metrics.asciiX() + byteInRow * metrics.asciiCharWidthPx();
		return new CellBounds(x, y, metrics.asciiCharWidthPx(), metrics.rowHeightPx());
	}

	public OffsetBounds offsetToBoundsAtVirtualRow(long virtualRow, int byteInRow, BinLayoutMetrics metrics) {
		return new OffsetBounds(
			hexCellBoundsAtVirtualRow(virtualRow, byteInRow, metrics),
			asciiCellBoundsAtVirtualRow(virtualRow, byteInRow, metrics));
	}

	public CellBounds hexCellBounds(long offset, BinLayoutMetrics metrics) {
		int bpr = metrics.bytesPerRow();
		// Splits the offset by bytesPerRow: offset 37 with 16 bytes per row is row 2, column 5.
		long row = offset / bpr;
		int col = (int) (offset % bpr);
		int y = rowToY(row);
		int x = metrics.hexX() + col * metrics.hexCellWidthPx();
		return new CellBounds(x, y, metrics.hexCellWidthPx(), metrics.rowHeightPx());
	}

	public CellBounds asciiCellBounds(long offset, BinLayoutMetrics metrics) {
		int bpr = metrics.bytesPerRow();
		long row = offset / bpr;
		int col = (int) (offset % bpr);
		int y = rowToY(row);
		int x = metrics.asciiX() + col * metrics.asciiCharWidthPx();
		return new CellBounds(x, y, metrics.asciiCharWidthPx(), metrics.rowHeightPx());
	}

	public OffsetBounds offsetToBounds(long offset, BinLayoutMetrics metrics) {
		return new OffsetBounds(
			hexCellBounds(offset, metrics),
			asciiCellBounds(offset, metrics));
	}
}
