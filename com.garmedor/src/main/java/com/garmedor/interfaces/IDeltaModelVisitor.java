package com.garmedor.interfaces;

/**
 * Visitor for the diff node tree, passed to IDiffNode.accept.
 */
public interface IDeltaModelVisitor 
{
	/**
	 * Visit the specified node.
	 * @param node the node to visit
     * @return true if its children should be visited also (if any)
	 */
	public boolean visit(IDiffNode node);
}
