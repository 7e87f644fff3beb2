package com.garmedor.interfaces;

import com.garmedor.script.Delta;

/**
 * Implementations decide which deltas the viewer shows.
 */
public interface IDeltaFilter {
	/**
	 * Returns whether the structure difference node should be included in the viewer.
	 * @param d Delta to examine.
	 * @return <code>true</code> if the difference kind should be shown; <code>false</code>
	 * otherwise.
	 */
	public boolean select(Delta d);
}
