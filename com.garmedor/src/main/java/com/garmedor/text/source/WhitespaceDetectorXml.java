package com.garmedor.text.source;

import org.eclipse.jface.text.rules.IWhitespaceDetector;

/**
 * Whitespace as XML defines it: space, tab, carriage return and line feed.
 */
public class WhitespaceDetectorXml implements IWhitespaceDetector {

	@Override
	public boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}
}
