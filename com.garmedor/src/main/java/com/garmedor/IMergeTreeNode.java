/*
 * Node of a merge tree with per-role elements, children, parent, owning tree, comparison result
 * and visitor support.
 */
package com.garmedor;

public interface IMergeTreeNode {
	public void accept(IMergeTreeVisitor visitor);

	public IStructureElement getElement(Role role);

	public IMergeTreeNode[] getNodes();

	public IMergeTreeNode getParent();

	public ComparisonResult getResult();

	public IMergeTree getTree();
}
