package com.garmedor;

/**
 * Provides visitor, which is used to traverse through diff model's nodes.
 */
public interface IDiffModelVisitor
{
    /**
     * Visits specified diff node returning flag specifying whether to continue
     * traversing.
     *
     * @param diffNode
     *            diff node being visited.
     * @return flag specifying whether to continue traversing.
     */
    public boolean visit( IDiffNode diffNode );
}
