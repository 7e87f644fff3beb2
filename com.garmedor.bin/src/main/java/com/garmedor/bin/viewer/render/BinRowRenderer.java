/*
 * Lays out and paints one row of a hex grid with SWT. `measure` turns the GC's current font and
 * the bytes-per-row into fixed pixel columns: address, then hex cells, then ASCII. `render` draws
 * one row in layers using those metrics: the background across the viewport, the selection band,
 * the address, the hex and ASCII text, and last the caret outline. Each later layer draws over the
 * earlier ones. `renderEmptyBelow` fills the area below the last row. The same `BinLayoutMetrics`
 * should come from `measure` with the font active during painting, or the columns will not line
 * up.
 */
package com.garmedor.bin.viewer.render;

import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.projection.ProjectedVirtualRow;
import com.garmedor.bin.viewer.selection.Caret;
import com.garmedor.bin.viewer.selection.Selection;
import com.garmedor.bin.viewer.theme.BinTheme;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;

/** GC paint routines for a single binary grid row. */
public final class BinRowRenderer {

    private final BinTheme theme;
    /**
     * Scratch buffer that every `render` call reuses for the address text. Its 16 chars match the
     * largest width `BinFormat.addrDigits` returns.
     */
    private final char[] addrBuf = new char[16];

    public BinRowRenderer(BinTheme theme) {
        this.theme = theme;
    }

    /**
     * The width of "0" serves as the cell width for every glyph, so this assumes a monospaced
     * font. Example with charW=8, 8 address digits and 16 bytes per row: addrX=8, hexX=8+64+16=88,
     * cellW=24, asciiX=88+384+16=488, minW=488+128+8=624.
     */
    public BinLayoutMetrics measure(GC gc, int bytesPerRow, int addrDigits) {
        FontMetrics fm = gc.getFontMetrics();
        int charW = gc.textExtent("0").x;
        int rowH = fm.getHeight() + 2;

        int pad = charW;
        int addrX = pad;
        int addrW = addrDigits * charW;
        int hexX = addrX + addrW + 2 * charW;
        int cellW = 3 * charW;
        int asciiX = hexX + bytesPerRow * cellW + 2 * charW;
        int asciiCW = charW;
        int minW = asciiX + bytesPerRow * asciiCW + pad;

        return new BinLayoutMetrics(rowH, charW, addrDigits, addrX, addrW, hexX, cellW, asciiX, asciiCW, minW, bytesPerRow);
    }

    /**
     * Paint one row. {@code baseOffset} is the row's offset on the painted pane's side, null where
     * the row has no bytes on that side; {@code bytes} is the snapshot covering the row's visible span.
     */
    public void render(GC gc, BinLayoutMetrics m, ProjectedVirtualRow row, Long baseOffset, byte[] bytes,
                       int byteCount, int y, int viewportW, Selection selection, Caret caret) {
        // Bytes are drawn only when there is data and an offset. A row with only `baseOffset`
        // still gets its address, and a row with neither gets only its background.
        boolean realRow = bytes != null && byteCount > 0 && baseOffset != null;
        int rowH = m.rowHeightPx();
        int textY = y + 1;
        int hexX = m.hexX();
        int cellW = m.hexCellWidthPx();
        int asciiX = m.asciiX();
        int asciiCW = m.asciiCharWidthPx();

        // Fills the full viewport width, not just `minCanvasWidthPx`, so nothing from the previous
        // paint shows through to the right of the columns.
        gc.setBackground(theme.backgroundFor(row.segmentType(), false));
        gc.fillRectangle(0, y, viewportW, rowH);

        // The row range is inclusive. For example, base 0x100 with 16 bytes gives 0x100..0x10F,
        // which is the form `overlapsRange` expects.
        if (realRow && selection != null && !selection.isEmpty()) {
            long rowStart = baseOffset;
            long rowEnd = baseOffset + byteCount - 1;
            if (selection.overlapsRange(rowStart, rowEnd)) {
                paintSelectionBand(gc, row.segmentType(), selection, baseOffset, byteCount, y,
                    hexX, cellW, asciiX, asciiCW, m.rowHeightPx());
            }
        }

        if (baseOffset != null) {
            gc.setForeground(theme.addressFg());
            gc.drawText(BinFormat.formatAddr(baseOffset, m.addrDigits(), addrBuf), m.addrX(), textY, SWT.DRAW_TRANSPARENT);
        }

        // Each byte checks selection on its own so that selected bytes get the selected foreground
        // even when the selection starts or ends mid-row.
        if (realRow) {
            for (int i = 0; i < byteCount; i++) {
                long off = baseOffset + i;
                boolean sel = selection != null && selection.containsOffset(off);
                gc.setForeground(theme.foregroundFor(row.segmentType(), sel));
                gc.drawText(BinFormat.hex2(bytes[i]), hexX + i * cellW, textY, SWT.DRAW_TRANSPARENT);
            }
            for (int i = 0; i < byteCount; i++) {
                long off = baseOffset + i;
                boolean sel = selection != null && selection.containsOffset(off);
                gc.setForeground(theme.foregroundFor(row.segmentType(), sel));
                gc.drawText(BinFormat.asciiChar(bytes[i]), asciiX + i * asciiCW, textY, SWT.DRAW_TRANSPARENT);
            }
        }

        // Example: a caret at 0x105 in a row based at 0x100 gives col 5. The same cell is outlined
        // in both the hex and ASCII columns, shifted 1px left so the outline sits just outside the
        // glyph.
        if (caret != null && realRow) {
            long caretOff = caret.offset();
            if (caretOff >= baseOffset && caretOff < baseOffset + byteCount) {
                int col = (int) (caretOff - baseOffset);
                gc.setForeground(theme.caretBg());
                gc.drawRectangle(hexX + col * cellW - 1, y, cellW - 1, rowH - 1);
                gc.drawRectangle(asciiX + col * asciiCW - 1, y, asciiCW - 1, rowH - 1);
            }
        }
    }

    /**
     * Only the selected byte cells are filled, never the whole row, in both columns.
     * `containsOffset` includes the selection's end offset.
     */
    private void paintSelectionBand(GC gc, AlignmentSegmentType segmentType, Selection selection,
                                    long baseOffset, int byteCount, int y,
                                    int hexX, int cellW, int asciiX, int asciiCW, int rowH) {
        gc.setBackground(theme.backgroundFor(segmentType, true));
        for (int i = 0; i < byteCount; i++) {
            long off = baseOffset + i;
            if (selection.containsOffset(off)) {
                gc.fillRectangle(hexX + i * cellW, y, cellW, rowH);
                gc.fillRectangle(asciiX + i * asciiCW, y, asciiCW, rowH);
            }
        }
    }

    /**
     * Does nothing when the range is empty or inverted.
     */
    public void renderEmptyBelow(GC gc, BinLayoutMetrics m, int fromY, int toY, int viewportW) {
        if (toY <= fromY) return;
        gc.setBackground(theme.emptyBg());
        gc.fillRectangle(0, fromY, viewportW, toY - fromY);
    }
}
