package com.garmedor.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * A default implementation of the {@link IComparisonSummaryItem} interface methods.
 */
public class ComparisonSummaryItem implements IComparisonSummaryItem {
    private static final IComparisonSummaryItem[] NO_ITEMS = new IComparisonSummaryItem[0];

    private final IComparisonSummaryItem[] children;
    private String name;
    /**
     * Keys are characteristic names; a key that was never set returns null from getValue.
     */
    private final Map values = new HashMap();

    /**
     * Constructs a new instance with no children.
     */
    public ComparisonSummaryItem() {
        this(NO_ITEMS);
    }

    /**
     * Constructs a new instance with the given {@link IComparisonSummaryItem children}.
     * 
     * @param items
     *            Cannot be <code>null</code>, and its elements cannot be <code>null</code>
     */
    public ComparisonSummaryItem(IComparisonSummaryItem[] items) {
        // A null array throws a NullPointerException here; a null element throws
        // IllegalArgumentException.
        int length = items.length;
        if (length != 0) {
            for (int i = 0; i < length; i++) {
                if (items[i] == null) {
                    throw new IllegalArgumentException("items");
                }
            }
            // Cloned so the caller cannot change the children later; an empty array is replaced by
            // the shared NO_ITEMS constant.
            children = items.clone();
        } else {
            children = NO_ITEMS;
        }
    }

    /**
     * Constructs a new instance with the given <tt>name</tt> and no children.
     * 
     * @param name
     */
    public ComparisonSummaryItem(String name) {
        this(name, NO_ITEMS);
    }

    /**
     * Constructs a new instance with the given <tt>name</tt> and {@link IComparisonSummaryItem
     * children}.
     * 
     * @param name
     * @param items
     *            Cannot be <code>null</code>, and its elements cannot be <code>null</code>
     */
    public ComparisonSummaryItem(String name, IComparisonSummaryItem[] items) {
        this(items);
        setName(name);
    }

    @Override
    public final int getItemCount() {
        return children.length;
    }

    @Override
    public final IComparisonSummaryItem[] getItems() {
        // Each call returns a fresh copy, except for the shared empty array, which holds no
        // elements that could be changed.
        return children.length == 0 ? NO_ITEMS : children.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String key, int value) {
        // Stored boxed, so getValue returns an Integer, which the summary table turns into text
        // with toString.
        values.put(key, new Integer(value));
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
