package com.garmedor.interfaces;

import com.garmedor.DocType;

import java.util.UUID;

/**
 * Manages default, factory default and session filter sets per DocType; session sets can be looked
 * up and removed by UUID.
 */
public interface IFilterBoss {
	
	public enum Scope {
		DEFAULT,
		GLOBAL,
		SESSION;
	}

	/**
	 * Adds a newly created filter set to the session filter list. Filters can be added here
	 * to modify filters throughout the session without having to modify the user's global
	 * configuration.
	 * <p>
	 * It is recommended you do not modify a filter once it is added. If modifications must
	 * be made, you must add a new filter.
	 * 
	 * @param filters the filters to add
	 */
	void addSessionFilters(IFilters filters);

	/**
	 * Clones the given filters and adds it to the session filter list. If it was storing
	 * a derivative filter list to start with, the new clone simply clones the raw filters
	 * instead.
	 * 
	 * @param filters the filters to clone
	 * @param type the doc type to use if the filter returns a null type
	 * @return the clone of the filters
	 */
	IFilters cloneSessionFilters(IFilters filters, DocType type);

	/**
	 * Creates and returns a new filter, which is automatically added to the session filters
	 * list.
	 * 
	 * @param docType the doc type
	 * @return the new filter
	 */
	IFilters createSessionFilters(DocType docType);

	IFilters getDefaultFilters(DocType type);

	IFilters getFactoryDefaultFilters(DocType type);

	IFilters getSessionFilters(UUID filterId);

	/**
	 * Removal can be done by the set itself or by its ID. Because registered sets should not be
	 * modified, replace one by removing it and adding a new set.
	 */
	boolean removeSessionFilters(IFilters filters);
	
	boolean removeSessionFilters(UUID filterId);

	void setDefaultFilters(IFilters filters);

	void setFactoryDefaultFilters(IFilters filters);
	
}
