package com.garmedor.ui;

/**
 * Item in summary.
 * Will have a name and set of properties. 
 */
public interface IDiffSummaryItem {

	/**
	 * Set of properties.
	 */
	IDiffSummaryItem[] items();

	/**
	 * Value of property.
	 */
	Object getValue(String prop);

	/**
	 * Number of properties.
	 */
	int itemCount();

	/**
	 * Name of this item.
	 */
	String getName();

	/**
	 * Sets the name returned by getName().
	 */
	void setName(final String name);

	/**
	 * Stores a value under a property key, read back through getValue(String).
	 */
	void setValue(String key, Object value);
	
}
