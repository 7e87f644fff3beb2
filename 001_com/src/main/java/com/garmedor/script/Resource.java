package com.garmedor.script;

/**
 * A file or folder of a comparison.
 */
public interface Resource {

	/**
	 * Attributes a file or folder can have.
	 */
	public enum Attribute {
		ARCHIVE,
		EXECUTABLE,
		FOLDER,
		HIDDEN,
		READABLE,
		SYMBOLIC_LINK,
		SYSTEM,
		WRITABLE
	}
}
