package com.garmedor.script.interfaces;

import java.util.List;

/**
 * Manages all comparisons
 */
public interface IComparisons {
	
	/**
	 * The number of comparisons currently open
	 */
	int count();
	
	/**
	 * Closes the comparison with the id and removes it
	 * @return The comparison removed
	 */
	IComparison delete(String id);
	
	/**
	 * Returns a {@link List} of all open comparisons of the specified type
	 */
	List<IComparison> get(ComparisonType type);
	
	/**
	 * Returns the comparison with the id
	 */
	IComparison get(String id);
	
	/**
	 * Creates a new comparison of the specified type
	 */
	IComparison newComparison(ComparisonType type);
}
