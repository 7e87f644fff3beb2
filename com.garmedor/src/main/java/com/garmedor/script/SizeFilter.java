package com.garmedor.script;

/**
 * Type for file filtering by size.
 */
public interface SizeFilter extends FolderFilter {

	public long getSize();

	/**
	 * Returns if {@code this} filters files larger than its size, or files smaller than it.
	 */
	public boolean isLarger();
}
