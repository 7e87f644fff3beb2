package com.garmedor.script;

/**
 * Type for file/folder filtering by time.
 */
public interface TimeFilter extends FolderFilter {
	
	/**
	 * @return the filter time, absolute if {@link #isAbsolute()} is
	 *     {@code true}, otherwise relative
	 */
	public long getTime();
	
	/**
	 * @return {@code true} when time is absolute, otherwise it's relative
	 */
	public boolean isAbsolute();
	
	/**
	 * Returns whether {@code this} excludes matching entries.
	 */
	public boolean isExclude();
	
	/**
	 * Returns if {@code this} filters files older than its time, or
	 * files younger than it.
	 */
	public boolean isOlder();
}
