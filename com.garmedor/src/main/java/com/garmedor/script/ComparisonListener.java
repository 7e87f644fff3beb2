package com.garmedor.script;

/**
 * Receives the state changes of a comparison.
 */
public interface ComparisonListener {

	public void comparisonChanged(ComparisonEvent event);
}
