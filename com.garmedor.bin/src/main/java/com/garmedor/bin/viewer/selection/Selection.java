package com.garmedor.bin.viewer.selection;

/** Contiguous byte selection between an anchor and a caret offset. */
public record Selection(long anchorOffset, long caretOffset) {

    public long startOffset() {
        return Math.min(anchorOffset, caretOffset);
    }

    public long endOffset() {
        return Math.max(anchorOffset, caretOffset);
    }

    public boolean isEmpty() {
        return anchorOffset == caretOffset;
    }

    public boolean containsOffset(long offset) {
        if (isEmpty()) return false;
        // Both ends are inclusive, so anchor 4 and caret 7 contain offsets 4 through 7.
        return offset >= startOffset() && offset <= endOffset();
    }

    /** True if the selection overlaps [startIncl, endIncl]. */
    public boolean overlapsRange(long startIncl, long endIncl) {
        // An empty selection, with anchor equal to caret, overlaps nothing, not even the offset
        // both point at.
        if (isEmpty()) return false;
        return startOffset() <= endIncl && endOffset() >= startIncl;
    }

    /** Same anchor, caret moved to {@code newCaretOffset}. */
    public Selection extendTo(long newCaretOffset) {
        // Extending back to the anchor yields an empty selection.
        return new Selection(anchorOffset, newCaretOffset);
    }
}
