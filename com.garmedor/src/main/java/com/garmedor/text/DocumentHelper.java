/*
 * Converts a text position into its zero-based first line (x) and the number of lines it touches
 * (y).
 */
package com.garmedor.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Point;

public final class DocumentHelper {
	public static Point lineRangeFromPosition(IDocument doc, Position pos) {
		Point lnRange = new Point(0, 0);
		if (pos == null || doc == null) {
			lnRange.x = 0;
			lnRange.y = 0;
			return lnRange;
		}
		int start = pos.getOffset();
		int length = pos.getLength();

		int startLine = 0;
		try {
			startLine = doc.getLineOfOffset(start);
		} catch (BadLocationException e) {
		}
		int lineCount = 0;
		if (length > 0) {
			int endLine = 0;
			try {
				// The last covered character is at start + length - 1, e.g. offset 10 with length
				// 5 ends at 14. An out-of-range end falls back to the document's last line.
				endLine = doc.getLineOfOffset(start + length - 1);
			} catch (BadLocationException e) {
				endLine = doc.getNumberOfLines() - 1;
			}
			lineCount = endLine - startLine + 1;
		}

		lnRange.x = startLine;
		lnRange.y = lineCount;

		return lnRange;
	}

	private DocumentHelper() {
	}

}
