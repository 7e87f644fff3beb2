package com.garmedor.ui;

/**
 * Type-safe enum of diff parts.
 */
public final class DiffPart {

	/**
	 * Registry of diff parts indexed by {@link #index()}.
	 */
	private static final DiffPart[] _PARTS = new DiffPart[4];

	/**
	 * Each constructor registers itself in _PARTS at its index. Indices must be unique and below
	 * 4, and any new part needs a larger array as well as a new entry in the DiffColor
	 * transparencies table.
	 */
	public static final DiffPart BG           = new DiffPart("background", 0);
	public static final DiffPart BG_SELECTED  = new DiffPart("backgroundSelected", 1);
	public static final DiffPart BORDER       = new DiffPart("border", 2);
	public static final DiffPart FG           = new DiffPart("foreground", 3);

	/**
	 * Get the diff part at a given <code>index</code>.
	 *
	 * @param index
	 * @return a {@link DiffPart}
	 */
	public static DiffPart get(int index) {
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return _PARTS[index];
	}

	/**
	 * Get the total number of diff parts.
	 *
	 * @return an integer
	 */
	public static int getCount() {
		return _PARTS.length;
	}

	private final int index;
	private final String name;

	private DiffPart(String name, int index) {
		this.name = name;
		this.index = index;
		_PARTS[this.index] = this;
	}

	/**
	 * @return the index
	 */
	public int index() {
		return index;
	}

	@Override
	public String toString() {
		return name;
	}

}
