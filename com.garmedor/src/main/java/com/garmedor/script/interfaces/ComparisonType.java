/*
 * Maps each scripting comparison kind to one content type, fixed per constant when the enum is
 * constructed.
 */
package com.garmedor.script.interfaces;

import com.norvabex.io.ContentType;

public enum ComparisonType {
	BIN(ContentType.BINARY),
	FOLDER(ContentType.FOLDER),
	IMAGE(ContentType.IMAGE),
	TEXT(ContentType.TEXT);
	
	private ComparisonType(ContentType cType) {
		this.cType = cType;
	}
	
	public ContentType toContentType() {
		return cType;
	}
	
	private final ContentType cType;
}
