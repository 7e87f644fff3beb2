package com.garmedor.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a name, per-property values and an immutable set of child items.
 */
public class DiffSummaryItem implements IDiffSummaryItem {
	private static final IDiffSummaryItem[] NO_ITEMS = new IDiffSummaryItem[0];
	private final Map<String, Object> typeValues = new HashMap<>();
	private final IDiffSummaryItem[] items;
	private String name;

	/**
	 * Creates a summary item.
	 */
	public DiffSummaryItem() {
		this(NO_ITEMS);
	}

	/**
	 * Creates a summary item.
	 * 
	 * @param items
	 */
	public DiffSummaryItem(IDiffSummaryItem[] items) {
		// A null array throws NullPointerException here; a null element throws
		// IllegalArgumentException.
		final int l = items.length;
		if (l != 0) {
			for (int i = 0; i < l; ++i) {
				if (items[i] == null)
					throw new IllegalArgumentException("items");
			}
			// Cloned so the caller cannot change the children; an empty array is replaced by the
			// shared empty instance.
			this.items = items.clone();
		} else
			this.items = NO_ITEMS;
	}

	/**
	 * Creates a summary item.
	 * 
	 * @param name
	 */
	public DiffSummaryItem(String name) {
		this(name, NO_ITEMS);
	}

	/**
	 * Creates a summary item.
	 * 
	 * @param name
	 * @param items
	 */
	public DiffSummaryItem(String name, IDiffSummaryItem[] items) {
		this(items);
		setName(name);
	}

	/**
	 * Returns the number of child items.
	 * 
	 * @return items.length
	 */
	public final int itemCount() {
		return items.length;
	}

	/**
	 * Returns a copy of the child items list.
	 * 
	 * @return An array of interface type.
	 */
	public final IDiffSummaryItem[] items() {
		// Returns a copy, except the shared empty array, which has nothing to modify.
		return items.length == 0 ? NO_ITEMS : items.clone();
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public Object getValue(String type) {
		return typeValues.get(type);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String type, Object value) {
		// Each property holds one value; setting it again replaces the earlier one.
		typeValues.put(type, value);
	}

}
