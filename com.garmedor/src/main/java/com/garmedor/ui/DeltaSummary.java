/*
 * Holds compare results as columns of summary items and rows of property names, and renders them
 * as a string grid. Rows come from the constructor's array, or, when none was given, from the
 * default kinds plus a conflicting row in three-way mode. Summaries can be chained through
 * nextSummary.
 */
package com.garmedor.ui;

import com.garmedor.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeltaSummary implements IDeltaSummary
{
	/**
	 * Default row labels, used when no property array was given; properties() appends the
	 * conflicting label to these in three-way mode.
	 */
	private static final String[] PROPS = { Msg.DeltaKind_same, Msg.DeltaKind_changed, Msg.DeltaKind_added,
			Msg.DeltaKind_deleted };

	private String description;
	private final List<IDeltaSummaryItem> items;
	private String name;
	private IDeltaSummary nextSummary;
	private final String[] props;
	protected final boolean threeWay;
	private String title;
	/**
	 * Read-only view over items, created once, so callers see later adds and removes but cannot
	 * change the list.
	 */
	private final List<IDeltaSummaryItem> umItems;

	public DeltaSummary(boolean threeWay)
	{
		this(null, threeWay);
	}

	public DeltaSummary(String[] props, boolean threeWay)
	{
		items = new ArrayList<IDeltaSummaryItem>(2);
		umItems = Collections.<IDeltaSummaryItem> unmodifiableList(items);

		// A null array means properties() builds the defaults on each call; a non-null array is
		// checked for nulls and copied, so later edits to the caller's array have no effect.
		if (null != props)
		{
			for (String prop : props)
			{
				if (null == prop)
					throw new IllegalArgumentException("props contains one or more null values");
			}
			this.props = props.clone();
		}
		else
			this.props = null;

		this.threeWay = threeWay;
	}

	public void addItem(IDeltaSummaryItem item)
	{
		items.add(item);
	}

	public String description()
	{
		return description;
	}

	public List<IDeltaSummaryItem> getItems()
	{
		return umItems;
	}

	public String getName()
	{
		return name;
	}

	public final boolean isThreeWay()
	{
		return threeWay;
	}

	public IDeltaSummary nextSummary()
	{
		return nextSummary;
	}

	public String[] properties()
	{
		if (null != props)
			return props;

		// Create and populate array of properties
		//
		int propCount = PROPS.length;
		// Example: two-way gives 4 labels, and three-way gives 5, with conflicting last.
		if (threeWay)
			++propCount;

		String[] props = new String[propCount];

		System.arraycopy(PROPS, 0, props, 0, PROPS.length);

		if (threeWay)
			props[props.length - 1] = Msg.DeltaKind_conflicting;

		return props;
	}

	public boolean removeItem(IDeltaSummaryItem item)
	{
		return items.remove(item);
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setNextSummary(IDeltaSummary nextSummary)
	{
		this.nextSummary = nextSummary;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String[][] tableData()
	{
		String[] types = properties();
		int typeCount = types == null ? 0 : types.length;

		// The grid has one header row plus one row per property, and one label column plus one
		// column per item; two items in three-way mode give 6 rows of 3 cells.
		String[][] tableData = new String[1 + typeCount][];
		int itemCount = items.size();

		// Create and populate first row of table data array
		//
		tableData[0] = new String[1 + itemCount];
		tableData[0][0] = UIMsg.CompareSummaryDlg_name;

		// Create and populate names
		//
		for (int itemIx = 0; itemIx < itemCount; ++itemIx)
		{
			String name = items.get(itemIx).getName();
			// Null names and values are stored as empty strings, so no cell of the grid is null.
			tableData[0][1 + itemIx] = null == name ? "" : name;
		}

		// Create and populate remaining rows of table data array
		//
		for (int typeIx = 0; typeIx < typeCount; ++typeIx)
		{
			tableData[1 + typeIx] = new String[1 + itemCount];

			String prop = types[typeIx];
			tableData[1 + typeIx][0] = null != prop ? prop.toString() : "";

			// Populate compare results
			//
			for (int itemIx = 0; itemIx < itemCount; ++itemIx)
			{
				Object value = items.get(itemIx).getValue(prop);
				tableData[1 + typeIx][1 + itemIx] = null != value ? value.toString() : "";
			}
		}

		return tableData;
	}

	public String title()
	{
		return title;
	}
}
