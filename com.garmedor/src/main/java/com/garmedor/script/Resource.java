package com.garmedor.script;

/**
 * A file or folder of a comparison.
 */
public interface Resource {

	/** @return the time of the last change, in milliseconds since the epoch */
	long getLastModifiedTime();

	/** @return the folder holding this file or folder, or null for a root */
	Resource getParent();

	/** @return the path in the file system */
	String getPath();

	/** @return the size in bytes */
	long getSize();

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
