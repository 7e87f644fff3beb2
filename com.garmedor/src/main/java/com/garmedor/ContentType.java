/*
 * Binary or text content kinds, each with a display name, a short text form returned by toString
 * and a numeric index.
 */
package com.garmedor;

import com.garmedor.ui.UIMessages;

public enum ContentType {
	BINARY(UIMessages.ContentType_binary, "bin", 0),
	TEXT(UIMessages.ContentType_text, "txt", 1);

	public static ContentType fromIndex(int index) {
		// Any index other than BINARY's yields TEXT; the assert checks this only when assertions
		// are enabled.
		if (index == BINARY.index) {
			return BINARY;
		} else {
			assert (index == TEXT.index);
			return TEXT;
		}
	}

	public static ContentType fromString(String typeString) {
		// Matches the short text form, so it reverses toString.
		if (typeString.equals(BINARY.text)) {
			return BINARY;
		} else {
			assert (typeString.equals(TEXT.text));
			return TEXT;
		}
	}

	private final String displayName;
	private final int index;
	private final String text;

	ContentType(String displayName, String text, int index) {
		this.displayName = displayName;
		this.text = text;
		this.index = index;
	}

	public String displayName() {
		return displayName;
	}

	public int index() {
		return index;
	}

	@Override
	public String toString() {
		return text;
	}
}
