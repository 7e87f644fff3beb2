package com.garmedor.script;

/**
 * Type of filter that is applied to characters or lines of some file.
 */
public interface TextFilter extends Filter {
	
	/**
	 * Returns {@code true} if {@code this} filters lines, otherwise it
	 * filters characters.
	 */
	public boolean isForLines();
}
