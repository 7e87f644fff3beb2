package com.garmedor.text.source;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Detects keyword candidates: Java identifier characters, plus the leading '@', '#' or '$' that
 * some keyword lists use.
 */
public class WordDetectorJava implements IWordDetector {

	@Override
	public boolean isWordStart(char c) {
		return Character.isJavaIdentifierStart(c) || c == '@' || c == '#';
	}

	@Override
	public boolean isWordPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '-' || c == '?' || c == '!';
	}
}
