package com.garmedor.ui;

import java.util.HashMap;
import java.util.Map;

public class DeltaSummaryItem implements IDeltaSummaryItem
{
	private static final IDeltaSummaryItem[] NO_ITEMS = new IDeltaSummaryItem[0];

	private final Map<String, Object> typeValues = new HashMap<String, Object>();
	private final IDeltaSummaryItem[] items;
	private String name;

	/**
	 * Constructs a new instance.
	 */
	public DeltaSummaryItem()
	{
		this(NO_ITEMS);
	}

	/**
	 * Constructs a new instance.
	 * 
	 * @param items Child items; must not contain null.
	 */
	public DeltaSummaryItem(IDeltaSummaryItem[] items)
	{
		// A null array throws NullPointerException here; null elements throw
		// IllegalArgumentException.
		int itemCount = items.length;

		if (itemCount != 0)
		{
			for (int itemIx = 0; itemIx < itemCount; ++itemIx)
			{
				if (null == items[itemIx])
					throw new IllegalArgumentException("items");
			}

			// Copied so the caller cannot later put a null into this item's children.
			this.items = items.clone();
		}
		else
			this.items = NO_ITEMS;
	}

	/**
	 * Constructs a new instance.
	 * 
	 * @param name Name of new instance; can be null.
	 */
	public DeltaSummaryItem(String name)
	{
		this(name, NO_ITEMS);
	}

	/**
	 * Constructs a new instance.
	 * 
	 * @param name Name of new instance; can be null.
	 * @param items Child items; must not contain null.
	 */
	public DeltaSummaryItem(String name, IDeltaSummaryItem[] items)
	{
		this(items);
		setName(name);
	}

	public final int itemCount()
	{
		return items.length;
	}

	public final IDeltaSummaryItem[] items()
	{
		// Returns a copy so the internal array stays unchanged; the shared empty array is reused
		// since it cannot be modified.
		return items.length == 0 ? NO_ITEMS : items.clone();
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		// May return null when no name was set.
		return name;
	}

	public Object getValue(String property)
	{
		return typeValues.get(property);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValue(String name, Object value)
	{
		typeValues.put(name, value);
	}
}
