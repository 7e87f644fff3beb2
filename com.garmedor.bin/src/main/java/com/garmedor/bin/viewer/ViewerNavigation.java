/*
 * Static helpers that compute a new caret byte offset from the current one, the bytes per row and
 * the file size. The arrow, home and end moves finish with clampOffset, and so do the page moves
 * when pageRows is positive, so their results stay in [0, fileSize - 1], or 0 for an empty file.
 */
package com.garmedor.bin.viewer;

public final class ViewerNavigation {
	private ViewerNavigation() {
	}

	public static long clampOffset(long offset, long fileSize) {
		if (fileSize <= 0) {
			return 0;
		}
		// Offset 120 in a 100-byte file gives 99, and -3 gives 0.
		return Math.max(0, Math.min(offset, fileSize - 1));
	}

	public static long moveLeft(long offset, long fileSize) {
		return clampOffset(offset - 1, fileSize);
	}

	public static long moveRight(long offset, long fileSize) {
		return clampOffset(offset + 1, fileSize);
	}

	public static long moveUp(long offset, int bytesPerRow, long fileSize) {
		return clampOffset(offset - bytesPerRow, fileSize);
	}

	public static long moveDown(long offset, int bytesPerRow, long fileSize) {
		return clampOffset(offset + bytesPerRow, fileSize);
	}

	public static long rowStartOffset(long offset, int bytesPerRow) {
		// A non-positive row width returns the offset unchanged rather than dividing by zero.
		if (bytesPerRow <= 0) {
			return offset;
		}
		// Rounds down to a multiple of bytesPerRow: offset 37 with 16 per row gives 32.
		return (offset / bytesPerRow) * bytesPerRow;
	}

	public static long rowEndOffset(long offset, int bytesPerRow, long fileSize) {
		if (fileSize <= 0) {
			return 0;
		}
		long rowStart = rowStartOffset(offset, bytesPerRow);
		long rowEnd = rowStart + bytesPerRow - 1;
		// The last row may be short: offset 37, 16 per row and a 40-byte file give 39 rather than
		// 47.
		return Math.min(rowEnd, fileSize - 1);
	}

	public static long moveHome(long offset, int bytesPerRow, long fileSize) {
		return clampOffset(rowStartOffset(offset, bytesPerRow), fileSize);
	}

	public static long moveEnd(long offset, int bytesPerRow, long fileSize) {
		return clampOffset(rowEndOffset(offset, bytesPerRow, fileSize), fileSize);
	}

	public static long moveFileStart(long fileSize) {
		return fileSize <= 0 ? 0 : 0;
	}

	public static long moveFileEnd(long fileSize) {
		return fileSize <= 0 ? 0 : fileSize - 1;
	}

	public static long movePageUp(long offset, int bytesPerRow, int pageRows, long fileSize) {
		if (pageRows <= 0) {
			return offset;
		}
		// Multiplied in long so large pages do not overflow int; 16 bytes per row and 30 rows move
		// 480 bytes.
		return clampOffset(offset - ((long) bytesPerRow * pageRows), fileSize);
	}

	public static long movePageDown(long offset, int bytesPerRow, int pageRows, long fileSize) {
		if (pageRows <= 0) {
			return offset;
		}
		return clampOffset(offset + ((long) bytesPerRow * pageRows), fileSize);
	}

	public static int byteInRow(long offset, int bytesPerRow) {
		if (bytesPerRow <= 0) {
			return 0;
		}
		// Column within the row, e.g. offset 37 with 16 per row gives 5.
		return (int) (offset % bytesPerRow);
	}
}
