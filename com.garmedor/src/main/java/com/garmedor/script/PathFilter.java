package com.garmedor.script;

/**
 * Type for file/folder filtering by path or name.
 */
public interface PathFilter extends FolderFilter {

	public boolean isCaseSensitive();

	/**
	 * Returns whether {@code this} excludes matching entries.
	 */
	public boolean isExclude();
}
