package com.garmedor.ui;

import com.garmedor.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Implements a default diffSummary with summary properties which correspond to
 * delta kind names.
 * <p>
 * Note: If other properties than kinds are required, the diffSummary must
 * specify the list of supported properties.
 */
public class DiffSummary implements IDiffSummary {

	/**
	 * Default rows for a two-way summary; a three-way summary appends the conflicting kind.
	 */
	private static final String[] PROPS = { Msg.DeltaKind_same, Msg.DeltaKind_changed, Msg.DeltaKind_added, Msg.DeltaKind_deleted };

	private String description;
	private final List<IDiffSummaryItem> items = new ArrayList<>(2);
	private String name;
	private IDiffSummary nextSummary;
	private final String[] props;
	protected final boolean threeWay;
	private String title;
	/**
	 * Read-only view over items, so callers of getItems see later additions but cannot modify the
	 * list.
	 */
	private final List<IDiffSummaryItem> umItems = Collections.unmodifiableList(items);

	/**
	 * Creates a summary with the default delta kind properties.
	 * 
	 * @param isThreeWay
	 *            Indicate whether this is a three-way comparison.
	 */
	public DiffSummary(boolean isThreeWay) {
		this(null, isThreeWay);
	}

	/**
	 * Creates a default summary.
	 * 
	 * @param props
	 *            The summary properties to show. The array must not contain
	 *            <code>null</code> values.
	 * @param isThreeWay
	 *            Indicate whether this is a three-way comparison.
	 * @throws IllegalArgumentException
	 *             props contains one or more null values
	 * 
	 */
	public DiffSummary(String[] props, boolean isThreeWay) {
		if (props != null) {
			for (final String s : props) {
				if (s == null)
					throw new IllegalArgumentException(
							"props contains one or more null values");
			}
			// The array is cloned so later caller changes do not alter the properties.
			this.props = props.clone();
		} else
			this.props = null;
		threeWay = isThreeWay;
	}

	public void addItem(IDiffSummaryItem item) {
		items.add(item);
	}

	public String description() {
		return description;
	}

	public List<IDiffSummaryItem> getItems() {
		return umItems;
	}

	public String getName() {
		return name;
	}

	public final boolean isThreeWay() {
		return threeWay;
	}

	public IDiffSummary nextSummary() {
		return nextSummary;
	}

	public String[] properties() {
		if (props != null)
			return props;
		// Without explicit properties a new array is built each call: 4 kinds, or 5 with
		// conflicting for three-way.
		int length = PROPS.length;
		if (threeWay)
			++length;
		final String[] result = new String[length];
		System.arraycopy(PROPS, 0, result, 0, PROPS.length);
		if (threeWay)
			result[result.length - 1] = Msg.DeltaKind_conflicting;
		return result;
	}

	public boolean removeItem(IDiffSummaryItem item) {
		return items.remove(item);
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setNextSummary(IDiffSummary summary) {
		nextSummary = summary;
	}

	public void setTitle(String value) {
		title = value;
	}

	public String[][] tableData() {
		final String[] props = properties();
		final int pl = props == null ? 0 : props.length;
		// Row 0 holds item names; each later row holds one property with its value per item. For
		// example 4 properties and 2 items give a 5 by 3 table.
		final String[][] result = new String[1 + pl][];
		final int il = items.size();
		result[0] = new String[1 + il]; // first row contains names
		result[0][0] = UIMsg.CompareSummaryDlg_name;
		for (int i = 0; i < il; ++i) {
			final String o = items.get(i).getName();
			result[0][1 + i] = o == null ? "" : o; //$NON-NLS-1$
		}
		for (int r = 0; r < pl; ++r) {
			result[1 + r] = new String[1 + il];
			final String p = props[r];
			// A null property label or a missing value becomes an empty cell.
			result[1 + r][0] = p != null ? p.toString() //$NON-NLS-1$
					: ""; //$NON-NLS-1$
			for (int i = 0; i < il; ++i) {
				final Object o = items.get(i).getValue(p);
				result[1 + r][1 + i] = o != null ? o.toString() : ""; //$NON-NLS-1$
			}
		}

		return result;
	}

	public String title() {
		return title;
	}
}
