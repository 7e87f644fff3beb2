package com.norvabex.collection;

import java.util.List;

/**
 * A list kept sorted by a comparator and holding no two elements that compare equal.
 */
public interface ISortedSetList<E> extends List<E> {
}
