/*
 * Describes one step of merging non-conflicting changes on a diff node (adding a child, removing a
 * child or merging text) from a source role to a destination role. Steps form a tree: passing a
 * parent to the constructor registers the new step as that parent's child, the only way children
 * get attached.
 */
package com.garmedor;

import java.util.ArrayList;
import java.util.List;

public class MergeNonConflictsOp
{
	public MergeNonConflictsOp(final IDiffNode node, final int type, final Role srcRole, final Role dstRole)
	{
		this(node, type, srcRole, dstRole, null);
	}
	
	public MergeNonConflictsOp(final IDiffNode node, final int type, final Role srcRole, final Role dstRole, final MergeNonConflictsOp parent)
	{
		super();
		
		assert node != null;
		// Only the three type constants below are accepted, and only checked when assertions are
		// enabled.
		assert ADD_CHILD == type || REMOVE_CHILD == type || TEXT_MERGE == type;
		
		this.node = node;
		this.type = type;
		this.srcRole = srcRole;
		this.dstRole = dstRole;
		
		if (parent != null)
			parent.add(this);
	}
	
	/**
	 * Creates the child list lazily; an op already present is not added twice, and each op added
	 * gets its parent link set here.
	 */
	private void add(final MergeNonConflictsOp op)
	{
		if (op == null)
			throw new IllegalArgumentException("op");
		
		if (ops == null)
		{
			ops = new ArrayList<MergeNonConflictsOp>();
			ops.add(op);
			op.parent = this;
		}
		else if (!ops.contains(op))
		{
			ops.add(op);
			op.parent = this;
		}
	}
	
	public Role getDestinationRole()
	{
		return dstRole;
	}
	
	public IDiffNode getNode()
	{
		return node;
	}
	
	public int getOperationCount()
	{
		return ops == null ? 0 : ops.size();
	}
	
	/**
	 * Returns a fresh array, or a shared empty array for a leaf, so callers can't change the child
	 * list.
	 */
	public MergeNonConflictsOp[] getOperations()
	{
		if (ops == null)
			return NO_OPS;
		return ops.toArray(new MergeNonConflictsOp[ops.size()]);
	}
	
	public final MergeNonConflictsOp getParent()
	{
		return parent;
	}
	
	public Role getSourceRole()
	{
		return srcRole;
	}
	
	public int getType()
	{
		return type;
	}
	
	private final Role dstRole;
	private List<MergeNonConflictsOp> ops;
	private MergeNonConflictsOp parent;
	private final Role srcRole;
	private final IDiffNode node;
	private final int type;
	
	/**
	 * Operation kinds that type may hold.
	 */
	public static final int ADD_CHILD = 1,
		REMOVE_CHILD = 2,
		TEXT_MERGE = 3;
	
	private static final MergeNonConflictsOp[] NO_OPS = new MergeNonConflictsOp[0];
}
