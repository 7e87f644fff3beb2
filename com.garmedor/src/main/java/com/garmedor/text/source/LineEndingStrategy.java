package com.garmedor.text.source;

import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;

/**
 * Converts the line endings of typed or pasted text to the line ending the document uses, so one
 * document never mixes line endings through editing.
 */
public class LineEndingStrategy implements IAutoEditStrategy {

	@Override
	public void customizeDocumentCommand(IDocument document, DocumentCommand command) {
		String text = command.text;
		if (text == null || text.isEmpty())
			return;
		if (TextUtilities.indexOf(document.getLegalLineDelimiters(), text, 0)[0] < 0)
			return;
		String ending = TextUtilities.getDefaultLineDelimiter(document);
		command.text = text.replaceAll("\r\n|\r|\n", java.util.regex.Matcher.quoteReplacement(ending));
	}
}
