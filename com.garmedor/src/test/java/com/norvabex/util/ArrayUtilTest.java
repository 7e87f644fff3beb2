/*
 * Checks small utilities: array join and indexOf, a sorted list that refuses duplicates under its
 * comparator, bit set, clear and test helpers, and argument checks that reject out-of-range or
 * empty values.
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norvabex.collection.ISortedSetList;
import com.norvabex.collection.SortedSetListFactory;

class ArrayUtilTest {

	@Test
	void joinAndIndexOf() {
		String[] joined = ArrayUtil.join(String.class, new String[] { "auto" }, new String[] { "UTF-8", "UTF-16" });
		assertArrayEquals(new String[] { "auto", "UTF-8", "UTF-16" }, joined);
		assertEquals(2, ArrayUtil.indexOf(joined, "UTF-16"));
		assertEquals(-1, ArrayUtil.indexOf(joined, "latin1"));
		// A null array yields -1 rather than an exception.
		assertEquals(-1, ArrayUtil.indexOf(null, "x"));
	}

	@Test
	void sortedSetListKeepsOrderAndRefusesDuplicates() {
		// Under CASE_INSENSITIVE_ORDER "B" equals "b", so it is refused; the order is a, b, C, and
		// remove("c") drops "C".
		ISortedSetList<String> list = SortedSetListFactory.mostMemoryOptimal(0, String.CASE_INSENSITIVE_ORDER);
		list.add("b");
		list.add("C");
		list.add("a");
		assertFalse(list.add("B"));
		assertEquals(List.of("a", "b", "C"), list);
		list.remove("c");
		assertEquals(List.of("a", "b"), list);
	}

	@Test
	void bitsAndRangeChecks() {
		// 0b110 sets bits 1 and 2, so flags is 6; clearing 0b100 in the next lines leaves 0b010.
		int flags = BitUtil.setBits(0, 0b110, true);
		assertEquals(true, BitUtil.areBitsSet(flags, 0b100));
		assertEquals(false, BitUtil.areBitsSet(BitUtil.setBits(flags, 0b100, false), 0b100));
		// 101 lies above the upper bound 100, so the check throws.
		org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class,
				() -> Checker.inRange(101, "limit", 1, 100));
		org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class, () -> Checker.notEmpty("", "id"));
	}
}
