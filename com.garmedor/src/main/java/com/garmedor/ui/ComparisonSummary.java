/*
 * Collects a summary's name, title, description, link to a following summary, an ordered list of
 * distinct items and a list of characteristics. getTableData turns these into a grid with a header
 * row of item names and one row per characteristic, each cell filled from the item's value for
 * that characteristic. Items live in a growable array that starts with room for 2 and doubles when
 * full; only the first itemCount slots are valid, and addItem, removeItem and indexOf all keep to
 * that prefix. Characteristics are either a caller-supplied copy or, when none were given, built
 * from the defaults on each call.
 */
package com.garmedor.ui;

/**
 * A default implementation of the {@link IComparisonSummary} interface methods.
 * <p>
 * Clients may subclass this class.
 * </p>
 */
public class ComparisonSummary implements IComparisonSummary {

    public static final String ADDED = UIMessages.ComparisonSummary_added;
    public static final String CONFLICTING = UIMessages.ComparisonSummary_conflicting;
    public static final String DELETED = UIMessages.ComparisonSummary_deleted;
    public static final String DIFFERENT = UIMessages.ComparisonSummary_different;
    public static final String SAME = UIMessages.ComparisonSummary_same;

    /**
     * Order of the default rows; getCharacteristics adds CONFLICTING after these in three-way
     * mode.
     */
    private static final String[] DEFAULT_CHARACTERISTICS = { SAME, DIFFERENT, ADDED, DELETED };

    /**
     * Null means getCharacteristics builds the defaults on every call.
     */
    private final String[] characteristics;
    private String description;
    private int itemCount;
    private IComparisonSummaryItem[] items = new IComparisonSummaryItem[2];
    private String name;
    private IComparisonSummary nextSummary;
    protected final boolean threeWay;
    private String title;

    /**
     * Constructs a new instance with the default characteristics {@link #SAME},
     * {@link #DIFFERENT}, {@link #ADDED}, {@link #DELETED}, plus {@link #CONFLICTING} when
     * three-way.
     */
    public ComparisonSummary(boolean isThreeWay) {
        this(null, isThreeWay);
    }

    /**
     * Constructs a new instance with the given characteristics.
     * 
     * @param isThreeWay
     * @param characteristics
     *            An array of characteristics names, or <code>null</code> for the defaults. Cannot
     *            hold elements which are <code>null</code>
     */
    public ComparisonSummary(String[] characteristics, boolean isThreeWay) {
        // Any null element is rejected before the array is cloned, so later changes to the
        // caller's array do not reach this summary.
        if (characteristics != null) {
            for (int i = 0; i < characteristics.length; i++) {
                if (characteristics[i] == null) {
                    throw new IllegalArgumentException("characteristics");
                }
            }
            this.characteristics = characteristics.clone();
        } else {
            this.characteristics = null;
        }
        this.threeWay = isThreeWay;
    }

    /**
     * Items equal to one already held are ignored. When full, capacity doubles; for example, the
     * third add on a 2-slot array copies both items into a new 4-slot array.
     */
    public void addItem(IComparisonSummaryItem item) {
        if (-1 == indexOf(item)) {
            if (items.length == itemCount) {
                IComparisonSummaryItem[] grow = new IComparisonSummaryItem[2 * items.length];
                System.arraycopy(items, 0, grow, 0, items.length);
                items = grow;
            }
            items[itemCount++] = item;
        }
    }

    @Override
    public String[] getCharacteristics() {
        // Supplied characteristics are returned as stored; otherwise a fresh array is built, for
        // example 5 entries with CONFLICTING at index 4 when three-way.
        if (null != characteristics) {
            return characteristics;
        }
        int length = DEFAULT_CHARACTERISTICS.length;
        if (threeWay) {
            ++length;
        }
        String[] someCharacteristics = new String[length];
        System.arraycopy(DEFAULT_CHARACTERISTICS, 0, someCharacteristics, 0,
                DEFAULT_CHARACTERISTICS.length);
        if (threeWay) {
            someCharacteristics[someCharacteristics.length - 1] = CONFLICTING;
        }
        return someCharacteristics;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Linear scan with equals over the valid prefix only.
     */
    private int indexOf(IComparisonSummaryItem item) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public IComparisonSummaryItem[] getItems() {
        // Returns a copy trimmed to itemCount, so callers never see spare capacity.
        IComparisonSummaryItem[] result = new IComparisonSummaryItem[itemCount];
        System.arraycopy(items, 0, result, 0, itemCount);
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IComparisonSummary getNextSummary() {
        return nextSummary;
    }

    @Override
    public String[][] getTableData() {
        // starting index for the row index i
        int firstItemIdx = 1;
        // starting index for the column index j
        int firstCharIdx = 1;

        // Read through the getters so subclass overrides, including null results, shape the table;
        // null is treated as length 0.
        String[] characteristics = getCharacteristics();
        int charLen = characteristics == null ? 0 : characteristics.length;

        // One header row plus one row per characteristic; with 2 items and 4 characteristics this
        // is 5 rows of 3 cells.
        String[][] result = new String[firstItemIdx + charLen][];

        IComparisonSummaryItem[] items = getItems();
        int itemLen = items == null ? 0 : items.length;

        result[0] = new String[firstCharIdx + itemLen];
        result[0][0] = UIMessages.ComparisonSummaryDialog_name;
        for (int j = 0; j < itemLen; j++) {
            result[0][j + 1] = items[j].getName();
            // Null item names and null values become "", so every cell of the grid holds a string.
            if (result[0][j + 1] == null) {
                result[0][j + 1] = "";
            }
        }

        for (int i = 0; i < charLen; i++) {
            String characteristic = characteristics[i];
            result[i + 1] = new String[firstCharIdx + itemLen];
            result[i + 1][0] = characteristic != null ? characteristic : "";

            for (int j = 0; j < itemLen; j++) {
                Object value = items[j].getValue(characteristic);
                result[i + 1][j + 1] = value != null ? value.toString() : "";
            }
        }

        return result;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public final boolean isThreeWay() {
        return threeWay;
    }

    public boolean removeItem(IComparisonSummaryItem item) {
        int idx = indexOf(item);
        if (-1 == idx) {
            return false;
        }
        // Shifts the tail left by one over the removed slot; with itemCount 3 and idx 0, two items
        // move down.
        System.arraycopy(items, idx + 1, items, idx, itemCount - idx - 1);
        --itemCount;
        return true;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextSummary(IComparisonSummary nextSummary) {
        this.nextSummary = nextSummary;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
