package com.garmedor.interfaces;

import java.util.Set;

/**
 * Can be added to {@link IFilters} in order to be notified whenever a filter is changed.
 */
public interface IFiltersListener {
	
	/**
	 * Receives the set of filters that were modified.
	 */
	void filtersChanged(Set<? extends IFilter> modifiedFilters);

}
