package com.garmedor.interfaces;

/**
 * Return false from visit to stop the traversal early.
 */
public interface IDiffModelVisitor {
	/**
	 * 
	 * @param diffNode
	 * @return false to stop visiting further, true otherwise.
	 */
	public boolean visit(IDiffNode diffNode);
}
