/*
 * A predicate that decides whether a diff node is selected.
 */
package com.garmedor.interfaces;

import com.garmedor.IDiffNode;

public interface IDiffFilter {

	boolean select(IDiffNode node);
}
