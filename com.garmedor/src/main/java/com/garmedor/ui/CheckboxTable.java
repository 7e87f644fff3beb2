package com.garmedor.ui;

import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A checkbox table implementation with minimum super class requirements
 */
public class CheckboxTable<I extends CheckboxTable.Item>
{
	private static final Logger LOG = LoggerFactory.getLogger(CheckboxTable.class);
	private static final String KEY_TABLE_ITEM = "com.garmedor.table.item";
	private static final String COL_NAME = "Name";
	private static final String COL_DESC = "Description";
	protected final Composite  tblParent;
	protected final Table      table;
	private final String       prefix;
	private final List<Entry>  model = new LinkedList<>();


	/**
	 * Creates a new instance
	 *
	 * @param parent The Composite to place the table into
	 * @param style The style bits for the table
	 * @param prefix The UIMsg prefix for the columns of the table
	 * @param weightFirstColumn The weight of the first column.
	 *            A value outside of 1 to 99 is handled as no column weights at
     * all and the table will be column less.
	 */
	public CheckboxTable(Composite parent, int style, String prefix,
	        int weightFirstColumn)
	{
		// Column header keys are built from this prefix, so an empty prefix is rejected at once.
		if(StringUtil.isEmpty(prefix))
		{
			throw new IllegalArgumentException("prefix");
		}
		// The table gets its own parent because TableColumnLayout must be the sole layout of a
		// composite that holds only the table.
		tblParent = new Composite(parent, SWT.NONE);
		TableColumnLayout tcLayout = new TableColumnLayout();
		tblParent.setLayout(tcLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tblParent.setLayoutData(gridData);

		int tableStyle = style | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.CHECK;
		table = new Table(tblParent, tableStyle);
		this.prefix = prefix;
		table.setHeaderVisible(true);

		// Columns are only added for a weight of 1 to 99; any other value leaves the table without
		// columns and addItem's texts at index 0 and 1 have no column to show under.
		if(weightFirstColumn > 0 && weightFirstColumn < 100)
		{
			addColumn(COL_NAME, weightFirstColumn);
			// With a first weight of 50 the description gets 400 of 450 parts, so about 89 percent
			// of the width.
			addColumn(COL_DESC, 400);
		}

		// One listener takes both checkbox toggles and row selection changes, told apart by
		// event.detail.
		CheckboxTable<I>.Handler handler = new Handler();
        table.addListener(SWT.Selection, handler);

		packTable();
	}


    /**
     * Looks up prefix + strId in the constructed key bundle; a missing key throws
     * MissingResourceException from ResourceBundle.
     */
    protected final String getString(String strId)
    {
        ResourceBundle bundle = UIMsg.constructedKeyBundle();
        return bundle.getString(prefix + strId);
    }
	/**
	 * Adds a row and its model entry together; rows are never removed here, so table index and
	 * model index stay aligned.
	 */
	public final void addItem(I item, boolean checked)
	{
		if(item == null)
		{
			throw new NullPointerException("item");
		}
		CheckboxTable<I>.Entry entry = new Entry(item, checked);
		// The row keeps its Entry as data so a checkbox event can find its model state without a
		// search.
		TableItem tableItem = new TableItem(table, SWT.NONE);
		tableItem.setData(KEY_TABLE_ITEM, entry);
		tableItem.setText(0, item.getName());
		tableItem.setText(1, item.getDescription());
		tableItem.setChecked(checked);

		model.add(entry);
	}

    /**
     * Returns a new set each call, in insertion order; an item added twice shows up once.
     */
    public final Set<I> getCheckedItems()
	{
        Set<I> out = new LinkedHashSet<>(model.size());
		for(CheckboxTable<I>.Entry entry : model)
		{
			if(entry.checked)
			{
				out.add(entry.item);
			}
		}
        return out;
	}

    public final Set<I> getSelectedItems()
    {
        Set<I> out = new LinkedHashSet<>(model.size());
        for(CheckboxTable<I>.Entry entry : model)
        {
            if(entry.selected)
            {
                out.add(entry.item);
            }
        }
        return out;
    }

	/**
	 * Weights of zero or less give the column no layout data.
	 */
	private final void addColumn(String columnId, int weight)
	{
		if(StringUtil.isEmpty(columnId))
		{
			throw new IllegalArgumentException("columnId");
		}
		TableColumn column = new TableColumn(table, SWT.NONE);
		String text = getString(columnId + ".column");
		column.setText(text);
		if(weight > 0)
		{
			// The cast holds because the constructor set a TableColumnLayout on the table's
			// parent.
			TableColumnLayout layout = (TableColumnLayout)table.getParent().getLayout();
			layout.setColumnData(column, new ColumnWeightData(weight));
		}
	}

	/**
	 * Sizes each column to its content, then the table itself.
	 */
	public final void packTable()
	{
		for(int i = 0; i < table.getColumnCount(); i++)
		{
			table.getColumn(i).pack();
		}
		table.pack();
	}



	/**
	 * The class to implement for a type of item which will be added to this
     * table
	 */
	public static class Item
	{
	    private final String name;
	    private final String description;


	    /**
	     * Creates a new instance
	     *
	     * @param name The desired name of this item which must not be empty
	     * @param description The description of the item or its location
	     */
	    public Item(String name, String description)
	    {
	    	// Null or empty names are rejected; a null description becomes "-" so the description
	    	// cell never gets null.
	    	if(StringUtil.isEmpty(name))
            {
                throw new IllegalArgumentException("name");
            }
	        this.name = name;
	        this.description = description != null ? description : "-";
	    }


	    /**
	     * @return A String representation of this item for debugging purposes
	     */
	    public String toString()
	    {
	        return "name='" + name + "', description='" + description + "'";
	    }

        final String getName()
        {
            return name;
        }

        final String getDescription()
        {
            return description;
        }
	}



	/**
	 * Mutable check and selection state for one item, updated by Handler from widget events.
	 */
	private final class Entry
	{
		private final I       item;
		private boolean checked;
		private boolean selected;

		private Entry(I item, boolean checked)
		{
			this.item = item;
			this.checked = checked;
		}

		public String toString()
		{
			return item + ", checked=" + checked;
		}

	}



	private class Handler implements Listener
	{
		@Override
		public void handleEvent(Event event)
		{
			// Any event not marked as a checkbox toggle is treated as a selection change.
			if(event.detail == SWT.CHECK)
			{
				onCheckItem((TableItem)event.item);
			}
			else
			{
				onSelect();
			}
		}


		private void onCheckItem(TableItem tableItem)
		{
			Object data = tableItem.getData(KEY_TABLE_ITEM);
			CheckboxTable<I>.Entry entry = (CheckboxTable<I>.Entry)data;
			// Reads the new state from the widget, as the event itself does not carry it.
			entry.checked = tableItem.getChecked();
			if(LOG.isDebugEnabled())
			{
				LOG.debug("Checked: " + entry);
			}
		}


		private void onSelect()
		{
		    int[] selection = table.getSelectionIndices();
		    // Sorted so binarySearch below can test membership for each row.
		    Arrays.sort(selection);
		    // Walks every entry so rows that left the selection are reset to false.
		    for(int i = 0; i < model.size(); i++)
		    {
		        CheckboxTable<I>.Entry entry = model.get(i);
		        entry.selected = Arrays.binarySearch(selection, i) >= 0;
		        LOG.debug("Select: " + entry);
		    }
		}
	}
}
