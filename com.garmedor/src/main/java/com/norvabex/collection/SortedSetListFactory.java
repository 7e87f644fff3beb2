package com.norvabex.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Creates {@link ISortedSetList}s.
 */
public final class SortedSetListFactory {

	private SortedSetListFactory() {
	}

	/**
	 * The form that takes the least memory: an array list, elements inserted at their sorted
	 * place by binary search.
	 */
	public static <E> ISortedSetList<E> mostMemoryOptimal(int initialCapacity, Comparator<? super E> comparator) {
		return new SortedArrayList<>(initialCapacity, comparator);
	}

	private static final class SortedArrayList<E> extends ArrayList<E> implements ISortedSetList<E> {

		private static final long serialVersionUID = 1L;
		private final Comparator<? super E> comparator;

		SortedArrayList(int initialCapacity, Comparator<? super E> comparator) {
			super(initialCapacity);
			this.comparator = comparator;
		}

		/** Inserts at the sorted place; false when an equal element is already held. */
		@Override
		public boolean add(E element) {
			final int ix = Collections.binarySearch(this, element, comparator);
			if (ix >= 0) {
				return false;
			}
			super.add(-ix - 1, element);
			return true;
		}

		/** Inserts each element at its sorted place; equal elements already held are skipped. */
		@Override
		public boolean addAll(Collection<? extends E> elements) {
			boolean changed = false;
			for (E element : elements) {
				changed |= add(element);
			}
			return changed;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean remove(Object element) {
			final int ix = Collections.binarySearch(this, (E) element, comparator);
			if (ix < 0) {
				return false;
			}
			super.remove(ix);
			return true;
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean contains(Object element) {
			return Collections.binarySearch(this, (E) element, comparator) >= 0;
		}
	}
}
