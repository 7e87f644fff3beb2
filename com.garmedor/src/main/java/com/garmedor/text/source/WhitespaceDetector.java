/*
 * Treats any character Character.isWhitespace accepts, including tabs and line breaks, as
 * whitespace.
 */
package com.garmedor.text.source;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

public class WhitespaceDetector implements IWhitespaceDetector {

	@Override
	public boolean isWhitespace(char c) {
		return Character.isWhitespace(c);
	}
	
}
