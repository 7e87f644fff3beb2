package com.garmedor.bin.viewer.selection;

/** Byte offset of the caret. */
public record Caret(long offset) {
}
