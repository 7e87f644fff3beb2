package com.garmedor;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * A non-conflicting merge operation.
 */
public class MergeNonConflictingOp {
	/**
	 * Add child operation.
	 */
	public static final int ADD_CHILD = 1;
	
	
	private static final MergeNonConflictingOp[] NO_OPS = new MergeNonConflictingOp[0];
	
	
	/**
	 * Remove child operation.
	 */
	public static final int REMOVE_CHILD = 2;
	
	
	/**
	 * Text merge operation.
	 */
	public static final int TEXT_MERGE = 3;
	
	private final Role dstRole;
	
	
	private final IDiffNode node;
	
	private List<MergeNonConflictingOp> ops;
	
	
	private MergeNonConflictingOp parent;
	
	private final Role srcRole;
	
	
	private final int type;
	
	
    /**
     * Creates a new non-conflicting merge operation.
     * @param node Node that is subject for merging.
     * @param type Operation type.
     * @param srcRole Source role (either {@link Role#ONE} or {@link Role#TWO}).
     * @param dstRole Destination role (either {@link Role#TWO} or {@link Role#ONE}).
     */
    public MergeNonConflictingOp(IDiffNode node, int type, Role srcRole, Role dstRole) {
    	this(node, type, srcRole, dstRole, null);
    }
	
	
    /**
	 * Creates a new non-conflicting merge operation.
	 * @param node Node that is subject for merging.
	 * @param type Operation type.
	 * @param srcRole Source role (either {@link Role#ONE} or {@link Role#TWO}).
	 * @param dstRole Destination role (either {@link Role#TWO} or {@link Role#ONE}).
	 * @param op Parent operation.
	 */
	public MergeNonConflictingOp(
			IDiffNode node, int type,
			Role srcRole, Role dstRole, MergeNonConflictingOp op) {
		super();
		assert node != null;
		// Type must be one of the three constants; this is checked only when assertions are
		// enabled.
		assert ADD_CHILD == type
			|| REMOVE_CHILD == type
			|| TEXT_MERGE == type;
		this.node = node;
		this.type = type;
		this.srcRole = srcRole;
		this.dstRole = dstRole;
		// Passing a parent links this operation into its child list at construction time.
		if (op != null)
			op.add(this);
	}
	
	
	/**
	 * Adding the same operation twice is ignored, so the list holds no duplicates and parent stays
	 * set once.
	 */
	private void add(MergeNonConflictingOp op) {
		if (op == null)
			throw new IllegalArgumentException("op");
		// The child list is created lazily; until then ops stays null and the counters treat it as
		// empty.
		if (ops == null) {
			ops = new ArrayList<MergeNonConflictingOp>();
			ops.add(op);
			op.parent = this;
		} else if (!ops.contains(op)) {
			ops.add(op);
			op.parent = this;
		}
	}
	
	
	/**
	 * @return Target role.
	 */
	public Role getDestinationRole() {
		return dstRole;
	}
	
	
	/**
	 * @return The node that the operation {@link #getType} is applied to.
	 */
	public IDiffNode getNode() {
		return node;
	}
	
	
	/**
	 * @return The number of child operations.
	 */
	public int getOperationCount() {
		return ops == null ? 0 : ops.size();
	}
	
	
	/**
	 * @return The child operations (never <code>null</code>).
	 */
	public MergeNonConflictingOp[] getOperations() {
		// The shared empty array avoids allocating when there are no children.
		if (ops == null)
			return NO_OPS;
		// Returns a copy, so changes to the array do not alter the children.
		return ops.toArray(new MergeNonConflictingOp[ops.size()]);
	}
	
	
	/**
	 * @return <code>null</code>, if this is has no parent.
	 */
	public final MergeNonConflictingOp getParent() {
		return parent;
	}
	
	
	/**
	 * @return Source role
	 */
	public Role getSourceRole() {
		return srcRole;
	}
	
	
	/**
	 * @return The operation type (one of the static constants in this class).
	 */
	public int getType() {
		return type;
	}
}
