/*
 * Visitor called with merge tree nodes; each visit returns a boolean.
 */
package com.garmedor;

public interface IMergeTreeVisitor {
	public boolean visit(IMergeTreeNode node);
}
