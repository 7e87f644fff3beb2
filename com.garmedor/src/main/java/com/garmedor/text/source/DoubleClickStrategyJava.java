package com.garmedor.text.source;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Double click in Java-like sources: selects the identifier under the caret.
 */
public class DoubleClickStrategyJava implements ITextDoubleClickStrategy {

	@Override
	public void doubleClicked(ITextViewer viewer) {
		int offset = viewer.getSelectedRange().x;
		IDocument doc = viewer.getDocument();
		if (offset < 0 || doc == null)
			return;
		try {
			int start = offset;
			while (start > 0 && Character.isJavaIdentifierPart(doc.getChar(start - 1)))
				start--;
			int end = offset;
			int length = doc.getLength();
			while (end < length && Character.isJavaIdentifierPart(doc.getChar(end)))
				end++;
			if (end > start)
				viewer.setSelectedRange(start, end - start);
		} catch (BadLocationException ex) {
			// the offset left the document meanwhile: keep the selection
		}
	}
}
