package com.garmedor.text;

import com.garmedor.differencer.range.IRangeComparator;

/**
 * A range comparator whose ranges also carry a start offset and a length, so each index maps back
 * to a span.
 */
public interface ITokenComparator extends IRangeComparator {

	/**
	 * Returns the offset of the range represented by the given range index.
	 *
	 * @param index the index of the range
	 * @return the offset of the range
	 */
	public int getTokenStart(int index);

	/**
	 * Returns the length of the range represented by the given range index.
	 *
	 * @param index the index of the range
	 * @return the length of the range
	 */
	public int getTokenLength(int index);

}
